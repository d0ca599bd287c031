/*
 * Mutable settings for a Flutter message channel: handler, label, item list and two flags, tied to
 * one fixed Android context.
 */
package unnamed;

import android.content.Context;
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

import java.util.ArrayList;

public final class ChannelSettings {
    public MessageHandler handler;
    public String label;
    public ArrayList items;
    /**
     * Starts enabled with debug off until changed after construction.
     */
    public boolean enabled = true;
    public boolean debug = false;
    public final Context context;

    public ChannelSettings(Context context) {
        super();
        this.context = context;
    }
}
