/*
 * Checks how MainActivity shows template cards rendered through VoiceCloud. render creates and
 * connects one activity on first use, has VoiceCloud render the JSON, takes the activity intent
 * this produces, and delivers it to the running activity with newIntent. The JSON constants cover
 * weather, list and two body templates. The tests read the views the card fills, including whether
 * optional subtitle and icon views are hidden, and check dismiss, the talk button and a dial link.
 */
package com.jaltatia.vantage.avenger.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CardFragmentTest extends OnPhone {

    /**
     * One icon object is reused for every image slot in the weather card.
     */
    private static final String ICON = "{\"sources\":[{\"size\":\"SMALL\",\"url\":\"https://images.example/icon.png\"}]}";
    private static final String WEATHER = "{\"type\":\"WeatherTemplate\",\"title\":{\"mainTitle\":\"Seattle\",\"subTitle\":\"Today\"},"
            + "\"skillIcon\":" + ICON + ",\"currentWeather\":\"72°\",\"currentWeatherIcon\":" + ICON + ","
            + "\"highTemperature\":{\"value\":\"80°\",\"arrow\":" + ICON + "},\"lowTemperature\":{\"value\":\"58°\",\"arrow\":" + ICON + "},"
            + "\"weatherForecast\":[{\"day\":\"Mon\",\"highTemperature\":\"81°\",\"lowTemperature\":\"60°\",\"image\":" + ICON + "},"
            + "{\"day\":\"Tue\",\"highTemperature\":\"77°\",\"lowTemperature\":\"57°\",\"image\":" + ICON + "}]}";
    /**
     * The second item has an empty right text and the third has none, covering both empty and
     * missing fields.
     */
    private static final String LIST = "{\"type\":\"ListTemplate1\",\"title\":{\"mainTitle\":\"To-do\"},"
            + "\"listItems\":[{\"leftTextField\":\"1.\",\"rightTextField\":\"milk\"},{\"leftTextField\":\"2.\",\"rightTextField\":\"\"},{\"leftTextField\":\"3.\"}]}";
    /**
     * The bold tags must be rendered, not shown, so the view text reads without them.
     */
    private static final String BODY_1 = "{\"type\":\"BodyTemplate1\",\"title\":{\"mainTitle\":\"Fact\"},\"textField\":\"<b>Water</b> boils\"}";
    private static final String BODY_2 = "{\"type\":\"BodyTemplate2\",\"title\":{\"mainTitle\":\"Eiffel Tower\"},\"textField\":\"In Paris\","
            + "\"image\":{\"sources\":[{\"size\":\"LARGE\",\"url\":\"https://images.example/tower.png\"}]}}";

    /**
     * Null until the first render; later renders reuse it, so each card goes to the same activity.
     */
    private ActivityController<MainActivity> controller;

    /** The engine renders a card; its intent reaches the running activity. */
    private MainActivity render(String json) {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            connect();
        }
        // Clearing first makes getNextStartedActivity return the card intent and not an earlier
        // one.
        shadowOf(app).clearNextStartedActivities();
        VoiceCloud.renderTemplateCard(json);
        idle();
        Intent card = shadowOf(app).getNextStartedActivity();
        // Delivering the intent to the existing activity lets a card replace what that activity
        // shows instead of opening a new one.
        controller.newIntent(card);
        idle();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aWeatherCardFromTheEngineIsShown() {
        MainActivity activity = render(WEATHER);

        assertTrue(shown(activity) instanceof CardFragment);
        assertEquals("Seattle", text(activity, R.id.mainTitleTv));
        assertEquals("Today", text(activity, R.id.subTitleTv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skillIconIv).getVisibility());
        assertEquals("72°", text(activity, R.id.currentWeatherTv));
        assertEquals("80°", text(activity, R.id.highTemperatureTv));
        assertEquals("58°", text(activity, R.id.lowTemperatureTv));
        RecyclerView forecast = activity.findViewById(R.id.weatherForecastListView);
        // The JSON has two forecast days, so the adapter holds 2 items and the first row reads
        // Mon.
        assertEquals(2, forecast.getAdapter().getItemCount());
        assertEquals("Mon", ((TextView) forecast.getChildAt(0).findViewById(R.id.dayTextTv)).getText().toString());
    }

    @Test
    public void listAndBodyCardsShowTheirTextsAndHideEmptyTitles() {
        MainActivity activity = render(LIST);
        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.", ((TextView) row.findViewById(R.id.leftTextTv)).getText().toString());
        // The item text "milk" is shown with its first letter capitalised.
        assertEquals("Milk", ((TextView) row.findViewById(R.id.rightTextTv)).getText().toString());
        row = list.getAdapter().getView(2, null, list);
        assertEquals("an item without its right text is shown", "3.", ((TextView) row.findViewById(R.id.leftTextTv)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.rightTextTv)).getText().toString());
        // The list card has no subtitle or skill icon, so both views are GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.subTitleTv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.skillIconIv).getVisibility());

        activity = render(BODY_1);
        assertEquals("Water boils", text(activity, R.id.bodyTv));

        activity = render(BODY_2);
        assertEquals("In Paris", text(activity, R.id.bodyTv));
        assertEquals("Eiffel Tower", text(activity, R.id.mainTitleTv));
    }

    @Test
    public void aSecondCardReplacesTheFirstAndDismissPopsIt() {
        render(BODY_1);
        MainActivity activity = render(BODY_2);

        activity.findViewById(R.id.dismissIb).performClick();
        idle();

        // After two cards, dismiss returns to the EULA screen, not to the first card, so the
        // second card replaced the first. The EULA screen shows because this test never accepts
        // it.
        assertTrue(shown(activity) instanceof EulaFragment);
    }

    @Test
    public void theCardsTalkButtonTaps() {
        // Permissions are granted so the talk button can open a dialog.
        grantAll();
        MainActivity activity = render(BODY_1);
        activity.findViewById(R.id.talkToAlexaIb).performClick();
        idle();
        assertTrue(VoiceCloud.isDialogActive());
    }

    @Test
    public void aSpacesCardDialsOnTheNextIdle() {
        grantAll();
        // A body card whose HTML links to a tel: number.
        render("{\"type\":\"BodyTemplate1\",\"textField\":\"<html><body><h4><a href=\\\"tel:1233211\\\">Dana</a></h4></body></html>\"}");

        // The call is placed only when the dialog state goes idle.
        VoiceCloud.dialogState("idle");
        idle();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1233211", call.getDataString());
    }
}
