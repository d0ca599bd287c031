/*
 * Groups an Android context, app configuration and repository as fixed references, and exposes the
 * configuration's interval.
 */
package unnamed;

import android.content.Context;

public final class ConfigContext {
    public final Context context;
    public final AppConfig config;
    public final Repository repository;

    public ConfigContext(Context context, AppConfig config, Repository repository) {
        super();
        this.context = context;
        this.config = config;
        this.repository = repository;
    }

    /**
     * Reads config.interval on each call; no copy is kept here.
     */
    public long getInterval() {
        return this.config.interval;
    }
}
