package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The colony screen's parts: HUD layout, drag areas, UI state, the tutorial and sprite paths. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    @Test public void theHudScalesToItsReferenceAndGoesCompactOnSmallScreens() {
        HavenHudLayout roomy = HavenHudLayout.calculate(2400, 1080, 0, 0, 0, 0, 1.5f);
        assertFalse(roomy.compact);
        assertEquals(1.25f, roomy.scale, 0f);
        assertEquals(102.5f, roomy.topBar, .001f);
        assertEquals(107.5f, roomy.bottomBar, .001f);
        HavenHudLayout phone = HavenHudLayout.calculate(1300, 700, 0, 100, 0, 0, 3f);
        assertTrue(phone.compact);
        assertEquals(1f, phone.scale, 0f);
        assertEquals(.9f, HavenHudLayout.calculate(900, 420, 0, 0, 0, 0, 1f).scale, 0f);
        assertEquals(-.8f, HavenHudLayout.calculate(900, 100, 0, 0, 0, 0, 1f).worldHeight(100, 0, 0), .01f);
    }

    @Test public void dragAreasClampAndSnapLinesToTheLongerAxis() {
        AreaDesignation area = new AreaDesignation();
        area.update(3, 3);
        assertFalse(area.active());
        area.begin(45, -3, AreaDesignation.Shape.RECTANGLE);
        assertEquals(39, area.left());
        assertEquals(0, area.top());
        area.begin(2, 5, AreaDesignation.Shape.RECTANGLE);
        area.update(3, 6);
        assertEquals(List.of(new AreaDesignation.TilePoint(2, 5), new AreaDesignation.TilePoint(3, 5),
                new AreaDesignation.TilePoint(2, 6), new AreaDesignation.TilePoint(3, 6)), area.tiles());
        area.begin(2, 5, AreaDesignation.Shape.LINE);
        area.update(5, 8);
        assertEquals(new AreaDesignation.TilePoint(5, 5), area.tiles().get(3));
        area.update(3, 8);
        assertEquals(new AreaDesignation.TilePoint(2, 8), area.tiles().get(3));
        area.clear();
        assertTrue(area.tiles().isEmpty());
    }

    @Test public void uiStateLabelsCostsFiltersItemsAndWrapsPriorities() {
        ColonyUiState ui = new ColonyUiState();
        assertEquals("4w 2s", ui.items(ColonyUiState.BuildCategory.STRUCTURE)[0].cost());
        assertEquals("12w 6s 2c", ui.items(ColonyUiState.BuildCategory.PRODUCTION)[1].cost());
        assertEquals("", ui.items(ColonyUiState.BuildCategory.ZONES)[0].cost());
        assertEquals(3, ui.items(ColonyUiState.BuildCategory.STRUCTURE).length);
        assertEquals("Mira", ui.profile(-1).callSign);
        assertEquals("Sol", ui.profile(9).callSign);
        for (int i = 0; i < 3; i++) ui.cyclePriority(0, 1);
        assertEquals(0, ui.profile(0).priorities[1]);
        ui.announce("hi");
        ui.update(5f);
        assertEquals(0f, ui.toastSeconds, 0f);
    }

    @Test public void theTutorialJumpsAheadWhereItsStepsAllowAndKeepsTheStep() {
        Context context = RuntimeEnvironment.getApplication();
        TutorialController tutorial = new TutorialController(context);
        assertEquals("HAVEN CONSOLE  1 / 7", tutorial.title());
        tutorial.onOrder();
        assertEquals(TutorialController.Step.SELECT, tutorial.step());
        tutorial.onColonistSelected();
        tutorial.onDraft();
        assertEquals(TutorialController.Step.ARCHITECT, new TutorialController(context).step());
        tutorial.onArchitectOpened();
        tutorial.onWorkOpened();
        assertEquals(TutorialController.Step.WORK, tutorial.step());
        tutorial.onWorkPriority();
        tutorial.onZoom();
        assertFalse(tutorial.visible());
        context.getSharedPreferences("starfall_settings", Context.MODE_PRIVATE).edit().putInt("tutorial_v2_step", 99).commit();
        assertEquals(TutorialController.Step.DONE, new TutorialController(context).step());
    }

    @Test public void colonistFramesWrapAndToolActionsFaceSouth() {
        assertEquals("art/pixellab/character/colonist/Idle/animations/walking/east/frame_002.png",
                AssetCatalog.colonistFrame("walking", "east", 10));
        assertTrue(AssetCatalog.colonistFrame("walking", "east", -1).endsWith("frame_007.png"));
        assertTrue(AssetCatalog.colonistFrame("melee", "north", 9).endsWith("melee/south/frame_000.png"));
        assertTrue(AssetCatalog.colonistFrame("idle", "west", 5).endsWith("frame_001.png"));
    }
}
