/*
 * Models the colony's social side: factions whose reputation sets a relation tier and drives aid,
 * accords and caravan prices; caravans that sell seeded stock for a chosen currency resource; and
 * a family registry that ages people, pairs adults, turns due pregnancies into infants and feeds
 * caregiving. Reputation is shared state, because Diplomacy and caravan purchases both change the
 * same Faction object through changeReputation, which keeps it within -100..100.
 * FamilyRegistry.advanceDay must be called with non-decreasing days; it ages everyone first and
 * only then delivers births. SocietyState bundles factions, caravans and families into one
 * serializable object.
 */
package space.alvania.starfallhaven;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import space.alvania.starfallhaven.ColonySystems.ResourceType;

public final class SocietySystems {
    /**
     * Days per game year; age thresholds are multiples of it, so childhood begins at 2*360 = 720
     * days and adulthood at 18*360 = 6480 days.
     */
    public static final int YEAR_DAYS = 360;
    private SocietySystems(){}
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}
    /**
     * Rejects null or whitespace-only text with IllegalArgumentException; an accepted value is
     * returned untrimmed.
     */
    private static String required(String value){if(value==null||value.trim().isEmpty())throw new IllegalArgumentException("value required");return value;}
    public enum AgeStage{INFANT,CHILD,ADULT}
    public enum RelationState{HOSTILE,GUARDED,NEUTRAL,FRIENDLY,ALLIED}
    public static final class Faction implements Serializable{
        private static final long serialVersionUID=1L; public final String id,name; public int reputation;
        public Faction(String id,String name,int reputation){this.id=required(id);this.name=required(name);this.reputation=clamp(reputation,-100,100);}
        /**
         * Clamps after adding, so a faction at 95 gaining 10 stops at 100, and the stored value is
         * returned.
         */
        public int changeReputation(int delta){return reputation=clamp(reputation+delta,-100,100);}
        /**
         * Tiers by reputation: -100..-50 hostile, -49..-1 guarded, 0..34 neutral, 35..69 friendly,
         * 70..100 allied.
         */
        public RelationState relation(){return reputation<=-50?RelationState.HOSTILE:reputation<0?RelationState.GUARDED:reputation<35?RelationState.NEUTRAL:reputation<70?RelationState.FRIENDLY:RelationState.ALLIED;}
    }
    public static final class TradePricing{
        private TradePricing(){}
        public static int buyPrice(int basePrice,int reputation){
            // Integer division truncates toward zero, so reputation 100 gives 75%, -100 gives 125%
            // and -7 gives 101%.
            int markupPercent = 100 - clamp(reputation,-100,100)/4;
            // Rounds up to whole units and never returns less than 1; base 16 at reputation 40
            // gives (16*90+99)/100 = 15.
            return Math.max(1,(Math.max(1,basePrice)*markupPercent + 99)/100);
        }
    }
    public static final class DiplomacyResult implements Serializable{
        private static final long serialVersionUID=1L; public final boolean accepted; public final String reason; public final int reputationDelta; public final RelationState before,after;
        DiplomacyResult(boolean accepted,String reason,int reputationDelta,RelationState before,RelationState after){this.accepted=accepted;this.reason=reason;this.reputationDelta=reputationDelta;this.before=before;this.after=after;}
    }
    public static final class Diplomacy{
        private Diplomacy(){}
        /**
         * The gain is value+2 capped at 20, so aid worth 5 adds 7 and aid worth 30 adds 20;
         * non-positive aid changes nothing.
         */
        public static DiplomacyResult offerAid(Faction faction,int value){RelationState before=faction.relation();if(value<=0)return new DiplomacyResult(false,"aid must have value",0,before,before);int delta=Math.min(20,value+2);faction.changeReputation(delta);return new DiplomacyResult(true,"aid welcomed",delta,before,faction.relation());}
        /**
         * Needs reputation of at least 50 and lifts it to exactly 70, the allied threshold; at 70
         * or more nothing changes and the reported delta is 0.
         */
        public static DiplomacyResult signAccord(Faction faction){RelationState before=faction.relation();if(faction.reputation<50)return new DiplomacyResult(false,"more trust required",0,before,before);int delta=70-faction.reputation;if(delta>0)faction.changeReputation(delta);return new DiplomacyResult(true,"accord signed",Math.max(0,delta),before,faction.relation());}
        /**
         * The result carries the requested -30 while the stored reputation is clamped, so a
         * faction at -90 stops at -100.
         */
        public static DiplomacyResult breakPromise(Faction faction){RelationState before=faction.relation();faction.changeReputation(-30);return new DiplomacyResult(true,"trust damaged",-30,before,faction.relation());}
    }
    /**
     * Missing keys read as 0, and add ignores null types and non-positive amounts. Remove either
     * takes the whole amount or changes nothing, and it deletes entries that reach 0.
     */
    public static final class Inventory implements Serializable{private static final long serialVersionUID=1L;public final EnumMap<ResourceType,Integer> amounts=new EnumMap<>(ResourceType.class);public int amount(ResourceType type){Integer value=amounts.get(type);return value==null?0:value;}public void add(ResourceType type,int amount){if(type!=null&&amount>0)amounts.put(type,amount(type)+amount);}public boolean remove(ResourceType type,int amount){if(type==null||amount<=0||amount(type)<amount)return false;int next=amount(type)-amount;if(next==0)amounts.remove(type);else amounts.put(type,next);return true;}}
    /**
     * TradeOffer equality and hash include the mutable quantity, so an offer stops equalling an
     * earlier copy once a sale lowers it. CareNeeds starts infants at 65/60/55 for food, comfort
     * and rest, children at 30/25/25 and adults at 0, and its urgency is the largest of the three.
     */
    public static final class TradeOffer implements Serializable{private static final long serialVersionUID=1L;public final String id;public final ResourceType resource;public int quantity;public final int unitPrice;public TradeOffer(String id,ResourceType resource,int quantity,int unitPrice){this.id=required(id);this.resource=Objects.requireNonNull(resource);this.quantity=Math.max(0,quantity);this.unitPrice=Math.max(1,unitPrice);}@Override public boolean equals(Object other){if(this==other)return true;if(!(other instanceof TradeOffer))return false;TradeOffer offer=(TradeOffer)other;return quantity==offer.quantity&&unitPrice==offer.unitPrice&&id.equals(offer.id)&&resource==offer.resource;}@Override public int hashCode(){return Objects.hash(id,resource,quantity,unitPrice);}}    public static final class CareNeeds implements Serializable{private static final long serialVersionUID=1L;public float foodNeed,comfortNeed,restNeed;public CareNeeds(AgeStage stage){foodNeed=stage==AgeStage.INFANT?65f:stage==AgeStage.CHILD?30f:0f;comfortNeed=stage==AgeStage.INFANT?60f:stage==AgeStage.CHILD?25f:0f;restNeed=stage==AgeStage.INFANT?55f:stage==AgeStage.CHILD?25f:0f;}public float urgency(){return Math.max(foodNeed,Math.max(comfortNeed,restNeed));}}
    public static final class Person implements Serializable{
        /**
         * parentIds is filled only for children born through the registry; care is replaced
         * whenever the registry changes the stage.
         */
        private static final long serialVersionUID=1L; public final String id,name; public String householdId,partnerId; public AgeStage stage; public int ageDays; public final List<String> parentIds=new ArrayList<>(); public boolean availableForCare=true; public CareNeeds care;
        public Person(String id,String name,AgeStage stage,int ageDays){this.id=required(id);this.name=required(name);this.stage=Objects.requireNonNull(stage);this.ageDays=Math.max(0,ageDays);care=new CareNeeds(stage);}
        /**
         * Requires both the adult stage and 6480 days of age, so a person constructed as ADULT
         * with fewer days does not count as an adult for partnerships, care or work.
         */
        public boolean isAdult(){return stage==AgeStage.ADULT&&ageDays>=18*YEAR_DAYS;}
        public boolean canWorkOrFight(){return isAdult();}
    }
    public static final class FamilyEvent implements Serializable{
        private static final long serialVersionUID=1L; public enum Type{PARTNERSHIP,EXPECTING_CHILD,BIRTH,AGE_STAGE_CHANGED}
        public final Type type; public final String subjectId,detail; public final int day;
        FamilyEvent(Type type,String subjectId,String detail,int day){this.type=type;this.subjectId=subjectId;this.detail=detail;this.day=day;}
    }
    public static final class FamilyResult implements Serializable{private static final long serialVersionUID=1L;public final boolean accepted;public final String reason,id;FamilyResult(boolean a,String r,String id){accepted=a;reason=r;this.id=id;}}
    public static final class Pregnancy implements Serializable{private static final long serialVersionUID=1L;public final String id,parentAId,parentBId;public final int dueDay;Pregnancy(String id,String a,String b,int dueDay){this.id=id;parentAId=a;parentBId=b;this.dueDay=dueDay;}}
    public static final class FamilyRegistry implements Serializable{
        /**
         * nextId is one counter shared by household, pregnancy and child ids, so no number is
         * reused among them within a registry.
         */
        private static final long serialVersionUID=1L; public final List<Person> people=new ArrayList<>(); public final List<Pregnancy> pregnancies=new ArrayList<>(); public int currentDay; private long nextId=1;
        /**
         * Rejects null and any person whose id is already registered; all lookups are linear scans
         * of people.
         */
        public boolean add(Person person){if(person==null||person(person.id)!=null)return false;people.add(person);return true;}
        public Person person(String id){for(Person person:people)if(person.id.equals(id))return person;return null;}
        /**
         * Both must be distinct registered adults with no partner; success links them to each
         * other and gives both a fresh shared household id.
         */
        public FamilyResult formPartnership(String aId,String bId){Person a=person(aId),b=person(bId);if(a==null||b==null||a==b)return fail("people unavailable");if(!a.isAdult()||!b.isAdult())return fail("partners must both be adults");if(a.partnerId!=null||b.partnerId!=null)return fail("existing partnership");String household="household-"+nextId++;a.partnerId=b.id;b.partnerId=a.id;a.householdId=household;b.householdId=household;return ok(household);}
        /**
         * Checks only adulthood and a future due day, so the same pair can have several
         * pregnancies pending at once.
         */
        public FamilyResult beginPregnancy(String aId,String bId,int dueDay){Person a=person(aId),b=person(bId);if(a==null||b==null||!a.isAdult()||!b.isAdult())return fail("parents must both be adults");if(dueDay<=currentDay)return fail("due day must be in the future");String id="expecting-"+nextId++;pregnancies.add(new Pregnancy(id,a.id,b.id,dueDay));return ok(id);}
        /**
         * Each person's stage is recomputed from total days, and a change resets their needs to
         * the new stage's defaults. Aging runs before births, so children born in this call stay
         * at age 0. Calling again with the same day ages no one but still delivers anything due.
         */
        public List<FamilyEvent> advanceDay(int day){if(day<currentDay)throw new IllegalArgumentException("day cannot move backward");List<FamilyEvent> events=new ArrayList<>();int elapsed=day-currentDay;currentDay=day;for(Person person:people){person.ageDays+=elapsed;AgeStage stage=stageForAge(person.ageDays);if(stage!=person.stage){person.stage=stage;person.care=new CareNeeds(stage);events.add(new FamilyEvent(FamilyEvent.Type.AGE_STAGE_CHANGED,person.id,stage.name(),day));}}
            Iterator<Pregnancy> iterator=pregnancies.iterator();
            // Every pregnancy due on or before the day produces one infant; "child-" is six
            // characters, so child-7 is named Haven Child 7. The child joins parent A's household,
            // or parent B's if A has none.
            while(iterator.hasNext()){Pregnancy pregnancy=iterator.next();if(pregnancy.dueDay<=day){Person a=person(pregnancy.parentAId),b=person(pregnancy.parentBId);String id="child-"+nextId++;Person child=new Person(id,"Haven Child "+id.substring(6),AgeStage.INFANT,0);child.parentIds.add(a.id);child.parentIds.add(b.id);child.householdId=a.householdId!=null?a.householdId:b.householdId;people.add(child);events.add(new FamilyEvent(FamilyEvent.Type.BIRTH,id,"child welcomed safely",day));iterator.remove();}}
            return events;
        }
        /**
         * Under 720 days is infant, under 6480 is child, otherwise adult.
         */
        private static AgeStage stageForAge(int ageDays){return ageDays<2*YEAR_DAYS?AgeStage.INFANT:ageDays<18*YEAR_DAYS?AgeStage.CHILD:AgeStage.ADULT;}
        private static FamilyResult fail(String reason){return new FamilyResult(false,reason,null);}
        private static FamilyResult ok(String id){return new FamilyResult(true,"accepted",id);}
    }
    public static final class CareAssignment implements Serializable{private static final long serialVersionUID=1L;public final String dependentId,caregiverId;public final float urgency;CareAssignment(String dependentId,String caregiverId,float urgency){this.dependentId=dependentId;this.caregiverId=caregiverId;this.urgency=urgency;}}
    public static final class Caregiving{
        private Caregiving(){}
        /**
         * Only registered non-adults can be assigned. Available adults are ranked parents first,
         * then by id string order, so with parents p2 and p9 and a neighbour a1 the pick is p2.
         * The urgency is a snapshot of needs taken when choosing.
         */
        public static CareAssignment chooseCaregiver(FamilyRegistry registry,String dependentId){Person dependent=registry.person(dependentId);if(dependent==null||dependent.stage==AgeStage.ADULT)return null;List<Person> available=new ArrayList<>();for(Person person:registry.people)if(person.isAdult()&&person.availableForCare)available.add(person);Collections.sort(available,(a,b)->{int ap=dependent.parentIds.contains(a.id)?0:1,bp=dependent.parentIds.contains(b.id)?0:1;return ap!=bp?ap-bp:a.id.compareTo(b.id);});return available.isEmpty()?null:new CareAssignment(dependent.id,available.get(0).id,dependent.care.urgency());}
        /**
         * Re-checks both people because the assignment may be stale. Quality 50 on a newborn
         * lowers food from 65 to 15, comfort from 60 to 20 and rest from 55 to 25, each floored at
         * 0.
         */
        public static FamilyResult provideCare(FamilyRegistry registry,CareAssignment assignment,float quality){if(assignment==null||quality<=0)return FamilyRegistry.fail("invalid care assignment");Person dependent=registry.person(assignment.dependentId),caregiver=registry.person(assignment.caregiverId);if(dependent==null||caregiver==null||dependent.stage==AgeStage.ADULT||!caregiver.isAdult()||!caregiver.availableForCare)return FamilyRegistry.fail("caregiver unavailable");dependent.care.foodNeed=Math.max(0,dependent.care.foodNeed-quality);dependent.care.comfortNeed=Math.max(0,dependent.care.comfortNeed-quality*.8f);dependent.care.restNeed=Math.max(0,dependent.care.restNeed-quality*.6f);return FamilyRegistry.ok(assignment.dependentId);}
    }
    public static final class Caravan implements Serializable{
        /**
         * faction is the live Faction object, so purchases change the reputation that diplomacy
         * also uses.
         */
        private static final long serialVersionUID=1L;public final String id,factionId;public final List<TradeOffer> offers=new ArrayList<>();public final Inventory inventory=new Inventory();public int arrivalDay,departureDay;private final Faction faction;
        /**
         * A caravan departs two days after it arrives.
         */
        private Caravan(String id,Faction faction,int arrivalDay){this.id=required(id);this.faction=Objects.requireNonNull(faction);factionId=faction.id;this.arrivalDay=arrivalDay;departureDay=arrivalDay+2;}
        /**
         * Seeding with the seed, caravan id and faction id makes stock repeatable for the same
         * inputs. Each of the four goods gets 3..10 units and its base price plus 0..2, adjusted
         * by reputation once at creation; food priced 3 at reputation 0 costs 3. Offer ids take
         * the form c1-food.
         */
        public static Caravan create(String id,Faction faction,long seed,int arrivalDay){Caravan caravan=new Caravan(id,faction,arrivalDay);Random random=new Random(seed^id.hashCode()^faction.id.hashCode());ResourceType[] types={ResourceType.WOOD,ResourceType.STONE,ResourceType.FOOD,ResourceType.COMPONENT};int[] base={3,4,2,16};for(int i=0;i<types.length;i++){int qty=3+random.nextInt(8);caravan.inventory.add(types[i],qty);int price=base[i]+random.nextInt(3);int trustedPrice=TradePricing.buyPrice(price,faction.reputation);caravan.offers.add(new TradeOffer(id+"-"+types[i].name().toLowerCase(Locale.US),types[i],qty,trustedPrice));}return caravan;}
        /**
         * Checks run in order, and payment is taken before any goods move; Inventory.remove leaves
         * the player's currency untouched on failure. A purchase raises reputation by the
         * quantity, capped at 5, but prices already fixed in the offers do not change.
         */
        public TradeReceipt buyFromCaravan(String offerId,int quantity,Inventory playerInventory,ResourceType currency){TradeOffer offer=find(offerId);if(offer==null)return rejected("offer missing",offerId);if(quantity<=0)return rejected("quantity must be positive",offerId);if(quantity>offer.quantity||quantity>inventory.amount(offer.resource))return rejected("insufficient caravan stock",offerId);int cost=offer.unitPrice*quantity;if(playerInventory==null||!playerInventory.remove(currency,cost))return rejected("insufficient payment",offerId);inventory.remove(offer.resource,quantity);playerInventory.add(offer.resource,quantity);offer.quantity-=quantity;int delta=Math.min(5,quantity);faction.changeReputation(delta);return new TradeReceipt(true,"accepted",offerId,quantity,cost,delta);}
        private TradeOffer find(String offerId){for(TradeOffer offer:offers)if(offer.id.equals(offerId))return offer;return null;}
        private static TradeReceipt rejected(String reason,String offer){return new TradeReceipt(false,reason,offer,0,0,0);}
    }
    public static final class TradeReceipt implements Serializable{private static final long serialVersionUID=1L;public final boolean accepted;public final String reason,offerId;public final int quantity,totalPrice,reputationDelta;TradeReceipt(boolean accepted,String reason,String offerId,int quantity,int totalPrice,int reputationDelta){this.accepted=accepted;this.reason=reason;this.offerId=offerId;this.quantity=quantity;this.totalPrice=totalPrice;this.reputationDelta=reputationDelta;}}
    /**
     * Top-level serializable container for the factions, caravans and family registry.
     */
    public static final class SocietyState implements Serializable{private static final long serialVersionUID=1L;public final List<Faction> factions=new ArrayList<>();public final List<Caravan> caravans=new ArrayList<>();public final FamilyRegistry families=new FamilyRegistry();}
}
