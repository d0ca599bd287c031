// Stand-in for Flutter's io.flutter.FlutterInjector (the Flutter engine is not in this project): only
// instance(), the one process-wide injector.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private FlutterInjector() {
    }

    public static FlutterInjector instance() {
        return INSTANCE;
    }
}
