/*
 * Plain JUnit tests of SocietySystems covering trade pricing, diplomacy bands, inventories,
 * caravan purchases, family events and caregiving. Each test builds its objects from scratch with
 * the two factories below and checks exact numbers and reason strings. Several calls change the
 * object they act on, so later assertions in a test start from the changed values.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import space.alvania.starfallhaven.ColonySystems.ResourceType;
import space.alvania.starfallhaven.SocietySystems.AgeStage;
import space.alvania.starfallhaven.SocietySystems.FamilyRegistry;
import space.alvania.starfallhaven.SocietySystems.Person;

/** SocietySystems: pricing, diplomacy, inventories, caravans, families and caregiving. */
public class SocietyTest {
    /**
     * A faction whose id and name are fixed, so that only the starting reputation varies between
     * cases.
     */
    private static SocietySystems.Faction faction(int reputation) { return new SocietySystems.Faction("f", "F", reputation); }

    /**
     * Two adults, "b" added before "a", both 8000 days old; caregiving and family tests build
     * their children on top of them.
     */
    private static FamilyRegistry adults() {
        FamilyRegistry registry = new FamilyRegistry();
        registry.add(new Person("b", "Bea", AgeStage.ADULT, 8000));
        registry.add(new Person("a", "Ash", AgeStage.ADULT, 8000));
        return registry;
    }

    @Test public void pricesFollowReputation() {
        // A base of 10 at reputation 40 costs 9, and a base of 3 costs 4 at -100 and also at -900,
        // so reputation below -100 prices as -100. A base of 0 still costs 1.
        assertEquals(9, SocietySystems.TradePricing.buyPrice(10, 40));
        assertEquals(4, SocietySystems.TradePricing.buyPrice(3, -100));
        assertEquals(4, SocietySystems.TradePricing.buyPrice(3, -900));
        assertEquals(1, SocietySystems.TradePricing.buyPrice(0, 100));
    }

    @Test public void diplomacyMovesReputationWithinItsBands() {
        SocietySystems.Faction f = faction(0);
        // Aid of 0 is refused and leaves reputation at 0.
        assertFalse(SocietySystems.Diplomacy.offerAid(f, 0).accepted);
        assertEquals(0, f.reputation);
        // Aid changes f, so the gift of 5 raises it from 0 to 7, and the gift of 30 then starts
        // from 7 and adds 20.
        assertEquals(7, SocietySystems.Diplomacy.offerAid(f, 5).reputationDelta);
        assertEquals(20, SocietySystems.Diplomacy.offerAid(f, 30).reputationDelta);
        // An accord is refused at 49 and accepted at 55, where it adds 15 and makes the faction
        // allied.
        assertFalse(SocietySystems.Diplomacy.signAccord(faction(49)).accepted);
        SocietySystems.Faction trusted = faction(55);
        assertEquals(15, SocietySystems.Diplomacy.signAccord(trusted).reputationDelta);
        assertEquals(SocietySystems.RelationState.ALLIED, trusted.relation());
        SocietySystems.Faction high = faction(80);
        SocietySystems.Diplomacy.signAccord(high);
        // Signing at 80 leaves the reputation at 80.
        assertEquals(80, high.reputation);
        SocietySystems.Faction low = faction(-90);
        SocietySystems.Diplomacy.breakPromise(low);
        // Breaking a promise at -90 stops at the floor of -100.
        assertEquals(-100, low.reputation);
        // The bands checked are -50 hostile, -1 guarded, 34 neutral and 35 friendly.
        assertEquals(SocietySystems.RelationState.HOSTILE, faction(-50).relation());
        assertEquals(SocietySystems.RelationState.GUARDED, faction(-1).relation());
        assertEquals(SocietySystems.RelationState.NEUTRAL, faction(34).relation());
        assertEquals(SocietySystems.RelationState.FRIENDLY, faction(35).relation());
    }

    @Test public void inventoriesHoldOnlyPositiveCounts() {
        SocietySystems.Inventory inventory = new SocietySystems.Inventory();
        inventory.add(ResourceType.WOOD, 3);
        // Adding -2 leaves the count at 3, and a failed removal of 4 also leaves it unchanged.
        inventory.add(ResourceType.WOOD, -2);
        assertFalse(inventory.remove(ResourceType.WOOD, 4));
        assertEquals(3, inventory.amount(ResourceType.WOOD));
        assertTrue(inventory.remove(ResourceType.WOOD, 3));
        // Removing the whole count drops the entry from the map rather than keeping a zero.
        assertTrue(inventory.amounts.isEmpty());
    }

    @Test public void refusedPurchasesLeaveEverythingAsItWas() {
        SocietySystems.Faction f = faction(0);
        // The purse holds exactly two units' price, so a purchase of 2 empties it and a purchase
        // of 3 cannot be paid.
        SocietySystems.Caravan caravan = SocietySystems.Caravan.create("skiff", f, 42L, 1);
        SocietySystems.TradeOffer offer = caravan.offers.get(0);
        SocietySystems.Inventory purse = new SocietySystems.Inventory();
        purse.add(ResourceType.CRYSTAL, offer.unitPrice * 2);
        int stock = offer.quantity;
        // Each row gives an offer id, a quantity and the expected reason: an unknown id, zero, one
        // more than the stock, and three units against a two-unit purse.
        String[][] refusals = { { "missing", "1", "offer missing" }, { offer.id, "0", "quantity must be positive" },
                { offer.id, String.valueOf(stock + 1), "insufficient caravan stock" }, { offer.id, "3", "insufficient payment" } };
        // After every refusal the offer, the caravan inventory, the purse and the reputation must
        // all be unchanged.
        for (String[] r : refusals) {
            assertEquals(r[2], caravan.buyFromCaravan(r[0], Integer.parseInt(r[1]), purse, ResourceType.CRYSTAL).reason);
            assertEquals(stock, offer.quantity);
            assertEquals(stock, caravan.inventory.amount(offer.resource));
            assertEquals(offer.unitPrice * 2, purse.amount(ResourceType.CRYSTAL));
            assertEquals(0, f.reputation);
        }
        // The accepted purchase of 2 raises reputation by 2, spends all the crystal, moves the two
        // units into the purse and leaves departureDay at 3.
        SocietySystems.TradeReceipt receipt = caravan.buyFromCaravan(offer.id, 2, purse, ResourceType.CRYSTAL);
        assertTrue(receipt.accepted);
        assertEquals(2, f.reputation);
        assertEquals(0, purse.amount(ResourceType.CRYSTAL));
        assertEquals(2, purse.amount(offer.resource));
        assertEquals(stock - 2, offer.quantity);
        assertEquals(3, caravan.departureDay);
    }

    @Test public void familiesAgePartnerAndWelcomeBirthsOnTheDueDay() {
        FamilyRegistry registry = adults();
        // An infant aged 719 days turns into a child on the next day advance.
        registry.add(new Person("c", "Cub", AgeStage.INFANT, 719));
        // Partnership needs two adults, and pairing the same two adults a second time is refused.
        assertEquals("partners must both be adults", registry.formPartnership("a", "c").reason);
        assertTrue(registry.formPartnership("a", "b").accepted);
        assertEquals("existing partnership", registry.formPartnership("a", "b").reason);
        // A due day of 0 is refused as not in the future, while day 3 is accepted.
        assertEquals("due day must be in the future", registry.beginPregnancy("a", "b", 0).reason);
        assertTrue(registry.beginPregnancy("a", "b", 3).accepted);
        // Advancing to day 2 ages the infant to a child and reports that change as the first
        // event.
        List<SocietySystems.FamilyEvent> events = registry.advanceDay(2);
        assertEquals(AgeStage.CHILD, registry.person("c").stage);
        assertEquals(SocietySystems.FamilyEvent.Type.AGE_STAGE_CHANGED, events.get(0).type);
        // Advancing to day 2 again gives no events.
        assertTrue(registry.advanceDay(2).isEmpty());
        // Day 3 is the due day, so the birth arrives as the first event and its subject id names
        // the new person.
        events = registry.advanceDay(3);
        assertEquals(SocietySystems.FamilyEvent.Type.BIRTH, events.get(0).type);
        Person child = registry.person(events.get(0).subjectId);
        // The child's name ends with the part of its id after the first six characters, its
        // parents are listed as a then b, and it joins a's household.
        assertEquals("Haven Child " + child.id.substring(6), child.name);
        assertEquals(List.of("a", "b"), child.parentIds);
        assertEquals(registry.person("a").householdId, child.householdId);
        // Advancing to day 1 after day 3 must throw IllegalArgumentException, while repeating day
        // 2 above was allowed.
        try { registry.advanceDay(1); throw new AssertionError(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void caregiversAreParentsFirstAndCareLowersNeeds() {
        FamilyRegistry registry = adults();
        Person baby = new Person("z", "Zee", AgeStage.INFANT, 0);
        baby.parentIds.add("b");
        registry.add(baby);
        // The baby's parent "b" is picked before the other adult.
        SocietySystems.CareAssignment care = SocietySystems.Caregiving.chooseCaregiver(registry, "z");
        assertEquals("b", care.caregiverId);
        // Ten units of care leave food, comfort and rest needs at 55, 52 and 49.
        assertTrue(SocietySystems.Caregiving.provideCare(registry, care, 10f).accepted);
        assertEquals(55f, baby.care.foodNeed, 0f);
        assertEquals(52f, baby.care.comfortNeed, 0f);
        assertEquals(49f, baby.care.restNeed, 0f);
        // Care of 0 is refused, and so is care from a caregiver who is no longer available.
        assertFalse(SocietySystems.Caregiving.provideCare(registry, care, 0f).accepted);
        registry.person("b").availableForCare = false;
        assertFalse(SocietySystems.Caregiving.provideCare(registry, care, 10f).accepted);
        // Once b is unavailable, a is chosen; once both are unavailable no caregiver is found, and
        // asking for an adult also gives null.
        assertEquals("a", SocietySystems.Caregiving.chooseCaregiver(registry, "z").caregiverId);
        registry.person("a").availableForCare = false;
        assertNull(SocietySystems.Caregiving.chooseCaregiver(registry, "z"));
        assertNull(SocietySystems.Caregiving.chooseCaregiver(registry, "a"));
    }
}
