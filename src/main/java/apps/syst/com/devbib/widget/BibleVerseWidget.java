/*
 * A home-screen widget provider that records whether the widget is installed in a shared boolean
 * preference and hands refresh work to background job services. Enabling sets the flag, asks the
 * launcher to pin the widget and queues a widget update. Each periodic update makes sure the flag
 * is set and queues alarm work, and disabling clears the flag. Errors during enable and disable
 * are logged rather than thrown, so the base-class callbacks still run.
 */
package apps.syst.com.devbib.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.services.AlarmJobIntentService;
import apps.syst.com.devbib.services.WidgetJobIntentServce;

/**
 * Implementation of App Widget functionality.
 */
public class BibleVerseWidget extends AppWidgetProvider {
    public static String INTENT_ACTION = "";
    /**
     * Reassigned from the context at the start of every callback that uses it.
     */
    public ClassUtils utils;

    /**
     * Pinning needs API 26 and launcher support. On older devices or unsupported launchers nothing
     * happens, and no success callback is supplied.
     */
    public void requestWidgetPin(Context ctx){
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
            final ComponentName componentName = new ComponentName(ctx,BibleVerseWidget.class);
            // Check if Android 8
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(widgetManager.isRequestPinAppWidgetSupported()) {
                    widgetManager.requestPinAppWidget(componentName,null,null);
                }
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            utils = ClassUtils.getInstance(context);
            utils.saveBoolSharedPref("isWidAdded",false);
        }catch (Exception e){
            ClassUtils.showLogger(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        requestWidgetPin(context);
        try {
            Intent widgetIntent = new Intent(context, WidgetJobIntentServce.class);
            widgetIntent.setAction("updateWidget");
            utils = ClassUtils.getInstance(context);
            utils.saveBoolSharedPref("isWidAdded",true);// WIDGET INSTALL INFO
            WidgetJobIntentServce.enqueueWork(context, widgetIntent);

        }catch (Exception e){
            ClassUtils.showLogger(e);
        }
        super.onEnabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        utils = ClassUtils.getInstance(context);
        // Writes the flag only when it reads as false or absent, which avoids a redundant
        // preference write.
        if(!ClassUtils.getSharedPref(context).getBoolean("isWidAdded",false)){
            utils.saveBoolSharedPref("isWidAdded",true);// WIDGET INSTALL INFO
        }
            // Alarm work is queued on every update, whatever the flag's value.
            Intent alarmIntent = new Intent(context, AlarmJobIntentService.class);
            alarmIntent.setAction("updateWidget");
            AlarmJobIntentService.enqueueWork(context, alarmIntent);


        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
