/*
 * Redraws every placed verse widget in the background. A caller enqueues an intent through
 * enqueueWork, and onHandleWork passes the updateWidget action on to updateWidget. For each
 * widget, updateWidget picks a favourite verse not yet in the list shared through ClassUtils, or
 * else the day's verse. It sets the widget's text, size and colour and attaches click targets for
 * reading, sharing, settings and the main screen. It then pushes the views to AppWidgetManager and
 * broadcasts an update to BibleVerseWidget.
 */
package apps.syst.com.devbib.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.MainActivity;
import apps.syst.com.devbib.R;
import apps.syst.com.devbib.ReadBibActivity;
import apps.syst.com.devbib.SettingsActivity;
import apps.syst.com.devbib.SwSqliteDb;
import apps.syst.com.devbib.widget.BibleVerseWidget;

import java.util.Calendar;

public class WidgetJobIntentServce extends JobIntentService {
    public static final int JOB_ID = 101;

    /**
     * All work is queued under the single JOB_ID, which JobIntentService expects to stay the same
     * for this class. A failure to enqueue is only logged, so the caller never learns of it.
     */
    public static void enqueueWork(Context context, Intent work) {
        try{
            enqueueWork(context, WidgetJobIntentServce.class, JOB_ID, work);
        }catch (Exception es){
            ClassUtils.showLogger(es);
        }
    }

    private void updateWidget(){
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int widgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, BibleVerseWidget.class));
        SwSqliteDb sqliteDb = SwSqliteDb.getInstance(context.getApplicationContext());
        // favCount is the number of @-separated entries in the favourites string. It is read once,
        // before any widget is drawn.
        int favCount = sqliteDb.getVerFavStr().split("@").length;
        for (int i = 0; i < widgetIds.length; i++) {
            int appWidgetId = widgetIds[i];
            RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.hs_layout);
            String verse, favVerse;
            String [] verseParts;
            // pick a verse that has not been shown on a widget yet
            do{
                // once every favourite has been shown, start over
                if (ClassUtils.widgetArrList.size() >= favCount) ClassUtils.widgetArrList.clear();
                verse = favVerse = sqliteDb.getWidgetText();
                // with no favourites yet, the day's verse
                if (verse.isEmpty()) verse = sqliteDb.getQuote(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                // The code below reads fields 0 to 4 of the record: the text, the part shown after
                // the dash, then the book, chapter and verse numbers.
                verseParts = verse.split("%");
            }while (ClassUtils.widgetArrList.contains(verseParts[0]));
            // Field 0 of a favourite is recorded in the shared list, so no other widget gets the
            // same text while the list still holds it.
            if (!favVerse.isEmpty()) ClassUtils.widgetArrList.add(verseParts[0]);
            String msg = verseParts[0] + " - " + verseParts[1];
            views.setTextViewText(R.id.bTxt, msg);
            // The size test measures the whole record, separators and number fields included, not
            // just msg. A 60-character record gets size 18, and a 40-character one gets 20.
            views.setFloat(R.id.bTxt, "setTextSize", (verse.length() >= 50) ? 18 : 20);
            views.setTextColor(R.id.bTxt, ClassUtils.getSharedPref(getApplicationContext()).getInt("FCOLOR",Color.RED));
            // Fields 2 to 4 must parse as integers. A non-number throws out of updateWidget and is
            // logged in onHandleWork, and any widgets after it are left undrawn.
            int bkid = Integer.parseInt(verseParts[2]);
            int chid = Integer.parseInt(verseParts[3]);
            int vrid = Integer.parseInt(verseParts[4]);

            Intent searchIn = new Intent(context, ReadBibActivity.class);
            searchIn.putExtra("searchbible", true);
            searchIn.putExtra(ReadBibActivity.BKID, bkid);
            searchIn.putExtra(ReadBibActivity.CHID, chid);
            searchIn.putExtra(ReadBibActivity.VRID, vrid);

            // The widget id serves as the request code so each widget keeps its own PendingIntent.
            // Extras are not part of PendingIntent matching, so one shared code would let
            // FLAG_UPDATE_CURRENT give every widget the last widget's verse.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),appWidgetId,searchIn,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.bTxt, pendingIntent);

            Intent shareIntent = new Intent(context, MainActivity.class);
            shareIntent.setAction("shareVerse");
            shareIntent.putExtra("verse", msg);
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),appWidgetId,shareIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.bShare, pendingIntent);


            Intent setIntent = new Intent(context, SettingsActivity.class);
            setIntent.setAction("showSetting");
            // The settings and main-screen intents carry no per-widget data, so all widgets can
            // share request code 0.
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),0,setIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.bSet, pendingIntent);

            Intent mainIntent = new Intent(context, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),0,mainIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.hsLayout, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);

            Intent wIntent = new Intent(context, BibleVerseWidget.class);
            wIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            wIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            sendBroadcast(wIntent);
        }
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        try {
            // Any other action, or a null one, does nothing. Exceptions from the update are caught
            // and logged here.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("updateWidget"))
                updateWidget();
        }catch (Exception es){
            ClassUtils.showLogger(es);
        }
    }
}
