package in.privenix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Gives Capacitor pages the floating SOS button that JavaScript-interface pages reach through
 * AndroidSos. Each method runs the activity's own SosJsInterface, so the overlay-permission flow
 * and the "requested_floating" flag that onResume fulfils are the same for both.
 */
@CapacitorPlugin(name = "FloatingSos")
public class FloatingSosPlugin extends Plugin {

    private MainActivity.SosJsInterface sosInterface() {
        // Only MainActivity registers this plugin, so the bridge's activity is always one.
        return ((MainActivity) getActivity()).new SosJsInterface();
    }

    @PluginMethod
    public void startFloatingWidget(PluginCall call) {
        sosInterface().startFloatingWidget();
        call.resolve();
    }

    @PluginMethod
    public void stopFloatingWidget(PluginCall call) {
        sosInterface().stopFloatingWidget();
        call.resolve();
    }

    @PluginMethod
    public void isFloatingWidgetActive(PluginCall call) {
        JSObject res = new JSObject();
        res.put("active", sosInterface().isFloatingWidgetActive());
        call.resolve(res);
    }
}
