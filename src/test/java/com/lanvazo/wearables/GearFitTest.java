/*
 * Drives the Gear Fit watch screens by starting GearFitService and a relay WearableService, then
 * broadcasting JSON messages as the relay receives them. Each message opens or updates a Scup
 * dialog, and the test reads the dialog's shown labels and list items. Picks on the watch become
 * page calls in the shared web view. GearFitService.dialogList holds the open dialogs in order,
 * and the dialogs' static instances name the latest of each kind. setUp clears both, since they
 * persist across tests. The relay acts on watch messages only when its package name is the Gear
 * Fit product's.
 */
package com.lanvazo.wearables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvazo.main.MainActivity;
import com.lanvazo.main.Waits;
import com.lanvazo.navicaddy.coda.R;
import com.lanvazo.wearables.gearfit.ChangeHoleDialog;
import com.lanvazo.wearables.gearfit.ClublistDialog;
import com.lanvazo.wearables.gearfit.DistanceDialog;
import com.lanvazo.wearables.gearfit.IntroDialog;
import com.lanvazo.wearables.gearfit.MapAdvisorDialog;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;
import com.samsung.android.sdk.cup.ScupListBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GearFitTest {
    /** The GearFit product, which differs from this build only by its package name. */
    public static class GearFitWearableService extends WearableService {
        @Override
        public String getPackageName() {
            return "com.lanvazo.gearfit.naviplus";
        }
    }

    /**
     * Two clubs with seq 11 and 12. The second's hole_scale 27 and distance 2400 give the sub text
     * "27holes, 2400m".
     */
    static final String CLUBS = "{\"msgId\":\"ON_NEARBY_CLUBLIST\",\"msg\":{\"club_list\":["
            + "{\"club_seq\":\"11\",\"club_name\":\"Lake Hills\",\"map_advisor\":\"Kim\",\"map_redate\":\"2026-03-01\",\"hole_scale\":\"18\",\"distance\":\"900\"},"
            + "{\"club_seq\":\"12\",\"club_name\":\"Pine Valley\",\"map_advisor\":\"Lee\",\"map_redate\":\"2026-05-01\",\"hole_scale\":\"27\",\"distance\":\"2400\"}]}}";
    static final String HOLES = "{\"msgId\":\"ON_CURRENT_HOLE9_LIST\",\"msg\":{\"hole_list\":["
            + "{\"hole9_no\":\"1\",\"even_par\":\"4\"},{\"hole9_no\":\"2\",\"even_par\":\"5\"}]}}";

    Application app;

    @Before
    public void setUp() {
        Waits.resetApp();
        // Static dialog state from another test would otherwise count in dialogList or answer for
        // instance.
        GearFitService.instance = null;
        GearFitService.dialogList.clear();
        DistanceDialog.instance = null;
        ChangeHoleDialog.jsonHoleList = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The watch service is created without a start command. The relay is created and started, then
     * the looper idles so the intro dialog is shown.
     */
    void startWatchAndRelay(Class<? extends WearableService> relay) {
        Robolectric.buildService(GearFitService.class).create();
        Robolectric.buildService(relay).create().startCommand(0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects text in widget order: each shown label with non-empty text, then every item's main
     * text of each shown list box. Hidden or empty widgets are skipped, so e.g. the club list
     * reads "Select Course", "Lake Hills", "Pine Valley".
     */
    static List<String> texts(ScupDialog dialog) {
        List<String> texts = new ArrayList<String>();
        for (Object widget : dialog.getWidgets()) {
            if (widget instanceof ScupLabel && ((ScupLabel) widget).isShown() && !((ScupLabel) widget).getText().isEmpty()) texts.add(((ScupLabel) widget).getText());
            if (widget instanceof ScupListBox && ((ScupListBox) widget).isShown()) {
                for (ScupListBox.Item item : ((ScupListBox) widget).getItems().values()) texts.add(item.mainText);
            }
        }
        return texts;
    }

    /**
     * First list box in the dialog, or null if it has none.
     */
    static ScupListBox list(ScupDialog dialog) {
        for (Object widget : dialog.getWidgets()) {
            if (widget instanceof ScupListBox) return (ScupListBox) widget;
        }
        return null;
    }

    static ScupDialog lastShown() {
        // The newest dialog. It throws if dialogList is empty.
        return GearFitService.dialogList.get(GearFitService.dialogList.size() - 1);
    }

    static String lastPageCall() {
        // Page calls are posted to the main looper, so it idles before reading the web view.
        idle();
        return shadowOf(MainActivity.sharedWebView).getLastLoadedUrl();
    }

    @Test
    public void aClubPickedFromTheListOpensItsMapAdvisorAndBackStopsTheWatch() {
        startWatchAndRelay(GearFitWearableService.class);
        assertEquals(List.of("NAVI Caddie"), texts(IntroDialog.instance));

        WearableServiceTest.send(CLUBS);
        ClublistDialog clubs = ClublistDialog.instance;
        assertEquals(List.of("Select Course", "Lake Hills", "Pine Valley"), texts(clubs));
        // List items are keyed by club_seq, so key 12 is Pine Valley.
        assertEquals("27holes, 2400m", list(clubs).getItems().get(12).subText);

        // Picking a club finishes the list and opens that club's map advisor screen.
        list(clubs).clickItem(12);
        idle();
        assertTrue(clubs.isFinished());
        assertEquals(12, MapAdvisorDialog.instance.club_seq);
        assertEquals(List.of("Pine Valley", "Map advisor : Lee", "Map date : 2026-05-01"), texts(MapAdvisorDialog.instance));

        WearableServiceTest.send(CLUBS);
        // With a fresh club list open, back finishes the intro and stops the watch service. The
        // stop intent names the service by action and is limited to this app's package.
        ClublistDialog.instance.pressBack();
        assertTrue(IntroDialog.instance.isFinished());
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals("com.lanvazo.wearables.gearfit.GearFitService", stop.getAction());
        assertEquals(app.getPackageName(), stop.getPackage());
    }

    @Test
    public void aSecondPickAnimatesItsOwnLoadingFrames() throws Exception {
        startWatchAndRelay(GearFitWearableService.class);
        for (int pick = 0; pick < 2; pick++) {
            WearableServiceTest.send(CLUBS);
            ClublistDialog clubs = ClublistDialog.instance;
            // The list is swapped before the click, so each round's click starts the loading
            // animation again.
            ClublistDialog.clubList = new org.json.JSONArray(); // a new list came before the pick: the loading goes on
            list(clubs).clickItem(12);
            // The loading has started once a shown label carries an icon, i.e. a frame of the
            // animation.
            Waits.until(() -> clubs.getWidgets().stream().anyMatch(w -> w instanceof ScupLabel && ((ScupLabel) w).isShown()
                    && ((ScupLabel) w).getIcon() != 0));
            // The animation timer is cancelled so it does not keep running into the next pick or
            // test.
            clubs.mTimer.cancel();
        }
    }

    @Test
    public void aHolePickedIsSentToThePage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        startWatchAndRelay(GearFitWearableService.class);

        WearableServiceTest.send("{\"msgId\":\"ON_FOUND_NEW_COURSE9\",\"msg\":{\"course9_name\":\"East\",\"hole_list\":[]}}");
        // The nine-hole course name is kept statically for the hole screen title.
        assertEquals("East", ChangeHoleDialog.course9_name);
        WearableServiceTest.send(HOLES);
        ScupDialog holes = ChangeHoleDialog.instance;
        // Each hole row reads two spaces, "Hole #", the number, three spaces, then the par in
        // brackets.
        assertEquals(List.of("Change Hole", "  Hole #1   (Par4)", "  Hole #2   (Par5)"), texts(holes));

        list(holes).clickItem(2);
        // The item key 2 is sent back as a number, hole9_no:2, from GEARFIT, and the pick closes
        // the hole screen.
        assertEquals("javascript:onNativeRequest({\"msgId\":\"REQ_CHANGE_HOLE\",\"from\":\"GEARFIT\",\"msg\":{\"hole9_no\":2}})", lastPageCall());
        assertTrue(holes.isFinished());
    }

    @Test
    public void theGameMessagesShowTheirScreensUntilTheGameExits() {
        Robolectric.buildActivity(MainActivity.class).setup();
        startWatchAndRelay(GearFitWearableService.class);

        WearableServiceTest.send("{\"msgId\":\"ON_FOUND_GOLFCLUB\",\"msg\":{\"club_seq\":\"11\",\"club_name\":\"Lake Hills\",\"map_advisor\":\"Kim\",\"map_redate\":\"2026-03-01\"}}");
        assertEquals("Lake Hills", texts(MapAdvisorDialog.instance).get(0));

        WearableServiceTest.send("{\"msgId\":\"ON_TARGET_DISTANCE_CHANGED\",\"msg\":{\"distance\":\"152\"}}");
        WearableServiceTest.send("{\"msgId\":\"ON_TARGET_DISTANCE_CHANGED\",\"msg\":{\"distance\":\"148\"}}");
        WearableServiceTest.send("{\"msgId\":\"ON_ELEVATION_DATA\",\"msg\":{\"elevation\":\"-6\"}}");
        // Two distance messages update the same screen, so only the latest, 148 m, shows. The
        // elevation line sits below it.
        assertEquals(List.of("148 m", "Elevation -6 m"), texts(DistanceDialog.instance));

        WearableServiceTest.send("{\"msgId\":\"ON_SCORE_CARD\",\"msg\":{\"score_list\":[{\"hole9_no\":\"1\",\"even_par\":\"4\",\"stroke\":\"5\"}]}}");
        assertEquals(List.of("Score Card", "Hole #1  (Par4)  5"), texts(lastShown()));

        WearableServiceTest.send("{\"msgId\":\"ON_POPUP_MESSAGE\",\"msg\":{\"message\":\"GPS signal lost\",\"button\":\"OK\"}}");
        assertEquals(List.of("GPS signal lost", "OK"), texts(lastShown()));
        WearableServiceTest.send("{\"msgId\":\"ON_START_RECOVERY_GAME\",\"msg\":{\"message\":\"Game recovered\",\"button\":\"OK\"}}");
        assertEquals(List.of("Game recovered", "OK"), texts(lastShown()));

        WearableServiceTest.send("{\"msgId\":\"ON_OPTIONS\",\"msg\":{\"title\":\"Options\",\"options\":[\"Voice on\",\"Voice off\"]}}");
        ScupDialog options = lastShown();
        assertEquals(List.of("Options", "Voice on", "Voice off"), texts(options));
        // The option number is sent as option_no together with the REQ_SELECT_OPTION request, and
        // the pick closes the options screen.
        list(options).clickItem(1);
        assertEquals("javascript:onNativeRequest({\"msgId\":\"REQ_SELECT_OPTION\",\"from\":\"GEARFIT\",\"msg\":{\"option_no\":1}})", lastPageCall());
        assertTrue(options.isFinished());

        // A copy is taken because the game exit empties dialogList while finishing each screen.
        List<ScupDialog> shown = new ArrayList<ScupDialog>(GearFitService.dialogList);
        WearableServiceTest.send("{\"msgId\":\"ON_GAME_EXIT\",\"msg\":{}}");
        for (ScupDialog dialog : shown) assertTrue(dialog.isFinished());
        assertTrue(GearFitService.dialogList.isEmpty());
    }

    @Test
    public void anExpiredSubscriptionPopsUpOnTheWatch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startWatchAndRelay(GearFitWearableService.class);
        // checkSubscription schedules the task that Waits.runSubscriptionCheck runs at once.
        activity.checkSubscription();
        activity.getSharedPreferences("subscription", Context.MODE_PRIVATE).edit()
                .putLong("end_date", System.currentTimeMillis() + 86400000L).commit();

        Waits.runSubscriptionCheck(activity);
        // With the end date a day ahead, the count stays at the one dialog the watch shows on
        // start, so no popup is added.
        assertEquals(1, GearFitService.dialogList.size());

        activity.getSharedPreferences("subscription", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared there is no end date, and the watch shows the expired text
        // with a STOP button.
        Waits.runSubscriptionCheck(activity);
        assertEquals(List.of(app.getString(R.string.SubscriptionDate_expired), "STOP"), texts(lastShown()));
    }

    @Test
    public void withoutTheWatchServiceOrInAnotherProductTheWatchIsLeftAlone() {
        // Without the watch service the relay still keeps the member seq. The club list finds no
        // watch to show it on.
        Robolectric.buildService(GearFitWearableService.class).create().startCommand(0, 1);
        WearableServiceTest.send(CLUBS);
        WearableServiceTest.send("{\"msgId\":\"ON_MEMBER_INFO\",\"msg\":{\"m_seq\":\"9\"}}");
        assertEquals("9", WearableService.m_seq);

        // The plain WearableService has this build's package name, not the Gear Fit product's.
        // Only the intro opens, and the hole list is never stored.
        startWatchAndRelay(WearableService.class);
        WearableServiceTest.send(CLUBS);
        WearableServiceTest.send(HOLES);
        assertEquals(1, GearFitService.dialogList.size());
        assertNull(ChangeHoleDialog.jsonHoleList);
    }
}
