/*
 * Part of the stand-in for the game's server (the real one does not exist): module 9, NPC
 * services (GameMenuController.buildPacket / handlePacket, QuestManager for 0x09B0xxxx), from
 * StubWorld's NPC menus, goods, warehouses, wear, quests, notices and sieges. Replies: "slot" is
 * the slot the item went to, money the role's money after the request.
 *   0x09000000 talk (i32 npc) -> 0x09000080 u8 nA, u8 nB, nA x (i32 action, UTF, UTF texts for 31-33),
 *     nB x (i32 quest, UTF, u8 state 0 new / 1 accepted / 2 ready to hand in, u8 1 when ready);
 *     nA = nB = 0 and a UTF text when no NPC answers
 *   0x09100000 shop (i32 npc) -> 0x09100080 u8 0, 18 x (i16 id, u8 icon, u8 count, UTF, u8 colour,
 *     i16 kind, i32 price), i32 money, i32 0, i32 0
 *   0x09101000 buy (i16 item, u8 n) -> 0x09101180 u8 slot, i32 sell price | 0x09101280 (money or room short)
 *   0x09102000 sell (u8 slot, u8 n) -> 0x09102180 | 0x09102280 u8 0 failed / 1 not sold here
 *   0x09300000 repair list (i32 npc) -> 0x09300080 8 x (i16 id, u8 icon, UTF, i32 cost, u8 colour), i32 money
 *   0x09300100 repair (u8 slot, 8 all) -> 0x09300180 u8 0 done / 1 money short, i32 money
 *   0x09400000 pet skill (i32 npc, u8 action) -> 0x09400080 u8 skill, UTF, i32 money, UTF item, u8 n
 *     (action 4 offers skill 1, actions 13-18 the skills 2-7)
 *   0x09500000 adopt (u8 type, UTF) -> 0x09500080 (the role's pet takes the type) | 0x09500180 u8 0
 *     level too low / 1 adopted one already
 *   0x09600000 exchange (i32 npc) -> 0x09600080 u8 1 (gems)
 *   0x09600100 recipe (u8 row) -> 0x09600180 i16 most that can be made (10000 bag full, 10001
 *     materials short), up to 3 x (u8 1, UTF material), u8 0 when fewer
 *   0x09600200 make (u8 row, u8 n) -> 0x09600280 (n taken off what the recipe allows)
 *   0x09900000 refine (i32 npc) -> 0x09900080 i32 money
 *   0x09900100 price (u8 slot) -> 0x09900180 u8 0, i32 cost, i16 stone, u8 0, UTF stone | u8 1 (at the top level)
 *   0x09900200 refine (u8 slot) -> 0x09900280 u8 0, u8 stone slot, u8 0 | u8 1, u8 -1, u8 0, i32 0 (failed)
 *   0x09A00000 warehouse (i32 npc) -> 0x09A00080 36 bag records, i32 money, i32 warehouse money
 *   0x09A02000 put (u8 bag slot, u8 n) -> 0x09A02080 u8 slot (36: no room)
 *   0x09A03000 take (u8 slot, u8 n) -> 0x09A03080 u8 bag slot (36: no room)
 *   0x09A04000 discard (u8 1, u8 slot) -> 0x09A04080 u8 0
 *   0x09A05000 sort -> 0x09A05080 36 bag records
 *   0x09A06000 money in / 0x09A07000 money out (i32) -> 0x09A06080 / 0x09A07080 u8 0 done, 1 too little
 *   0x09B00000 quest from the NPC (i32 quest, u8, i32 npc) -> 0x09B00080 detail: 3 x UTF, 2 x (i16
 *     item, u8 0, UTF, u8 n), i32 gold, i32 exp
 *   0x09B00100 accept (i32 quest, i16 map, i32 npc) -> 0x09B00180 | 0x09B00280 u8 0 (MAX_QUESTS reached)
 *   0x09B00200 abandon (i32 quest) -> 0x09B00580
 *   0x09B00300 quest list -> 0x09B00380 u8 n, n x (i32 quest, UTF, u8 state 1 / 2 the item is in the bag, u8 0)
 *   0x09B00400 quest from the list (i32 quest, u8, i32) -> 0x09B00480 detail as 0x09B00080
 *   0x09B00600 hand in (i32 quest, i16 map, i32 npc) -> 0x09B00680 (the item taken, the reward
 *     given) | 0x09B00780 u8 1 bag full / 3 not done
 *   0x09C00000 notices (i32 npc) -> 0x09C00080 6 x i16 id (0 after the last), a UTF title each
 *   0x09C00100 notice (i16 id) -> 0x09C00180 UTF text
 *   0x09C10000 sieges (u8 1 ranking / 2 win rate) -> 0x09C10080 u8 1, u8 n, n x (i16 round, i32, i32)
 *     | u8 2, i32 rounds the humans won, i32 rounds the demons won
 *   0x09D00000 NPC positions -> 0x09D00080 u8 n, n x UTF "<name> (a,b)" for the NPCs of the map
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StubNpcModule implements StubModule {
    /** The gems the exchange makes (row 1-3) and the materials each takes, one of each. */
    static final StubWorld.Item[] GEMS = {
        new StubWorld.Item(3101, 7, 1, "\u4e00\u7ea7\u5b9d\u77f3", 1, 211, 1, 0),
        new StubWorld.Item(3102, 7, 1, "\u4e8c\u7ea7\u5b9d\u77f3", 2, 211, 1, 0),
        new StubWorld.Item(3103, 7, 1, "\u4e09\u7ea7\u5b9d\u77f3", 3, 211, 1, 0),
    };
    static final int[][] RECIPES = { {3005}, {3005, 3004}, {3005, 3004, 3003} };
    /** The refining stone each refine takes, and the top refine level. */
    static final int STONE = 3004, TOP_LEVEL = 9;
    /** Adopting a pet needs this level. */
    static final int PET_LEVEL = 1;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Role r = s.role;
        synchronized (w) {
            switch (cmd) {
            case 0x09000000:
                talk(s, in.i32());
                return true;
            case 0x09100000: {
                StubOut out = new StubOut().u8(0);
                for (int i = 0; i < 18; i++) {
                    StubWorld.Ware ware = i < w.wares.size() ? w.wares.get(i) : null;
                    if (ware == null) {
                        out.i16(0).u8(0).u8(0).utf("").u8(0).i16(0).i32(0);
                    } else {
                        StubWorld.Item it = ware.item;
                        out.i16(it.id).u8(it.icon).u8(it.count).utf(it.name).u8(it.type).i16(it.price).i32(ware.price);
                    }
                }
                s.send(0x09100080, out.i32(r.money).i32(0).i32(0));
                return true;
            }
            case 0x09101000: {
                StubWorld.Ware ware = w.ware(in.i16());
                int n = in.u8() & 0xFF;
                int slot = ware == null || n <= 0 ? -1 : StubWorld.slotFor(r.bag, ware.item, n);
                if (slot < 0 || r.money < ware.price * n) {
                    s.send(0x09101280, new byte[0]);
                    return true;
                }
                r.money -= ware.price * n;
                StubWorld.add(r.bag, slot, ware.item, n);
                s.send(0x09101180, new StubOut().u8(slot).i32(w.sellPrice(ware.item)));
                return true;
            }
            case 0x09102000: {
                int slot = in.u8() & 0xFF;
                int n = in.u8() & 0xFF;
                StubWorld.Item it = slot < r.bag.length ? r.bag[slot] : null;
                if (it == null || n <= 0 || it.count < n) {
                    s.send(0x09102280, new StubOut().u8(0));
                } else if (w.sellPrice(it) == 0) {
                    s.send(0x09102280, new StubOut().u8(1));
                } else {
                    r.money += w.sellPrice(it) * n;
                    StubWorld.take(r.bag, slot, n);
                    s.send(0x09102180, new byte[0]);
                }
                return true;
            }
            case 0x09300000: {
                StubOut out = new StubOut();
                for (int i = 0; i < 8; i++) {
                    StubWorld.Item it = r.equipment[i];
                    if (it == null) {
                        out.i16(0).u8(0).utf("").i32(0).u8(0);
                    } else {
                        out.i16(it.id).u8(it.icon).utf(it.name).i32(wearOf(w, it)).u8(it.type);
                    }
                }
                s.send(0x09300080, out.i32(r.money));
                return true;
            }
            case 0x09300100: {
                int slot = in.u8();
                int cost = 0;
                for (int i = 0; i < 8; i++) {
                    if ((slot == 8 || slot == i) && r.equipment[i] != null) {
                        cost += wearOf(w, r.equipment[i]);
                    }
                }
                int result = r.money < cost ? 1 : 0;
                if (result == 0) {
                    r.money -= cost;
                    for (int i = 0; i < 8; i++) {
                        if ((slot == 8 || slot == i) && r.equipment[i] != null) {
                            w.wear.remove(r.equipment[i]);
                        }
                    }
                }
                s.send(0x09300180, new StubOut().u8(result).i32(r.money));
                return true;
            }
            case 0x09400000: {
                in.i32();
                int action = in.u8();
                int skill = action == 4 ? 1 : action - 11;
                // "skill <n>: a skill your pet can learn"
                s.send(0x09400080, new StubOut().u8(skill).utf("\u6280\u80fd" + skill + "\uff1a\u5ba0\u7269\u53ef\u4ee5\u5b66\u4e60\u7684\u6280\u80fd")
                        .i32(StubPetModule.SKILL_PRICE * skill).utf("").u8(0));
                return true;
            }
            case 0x09500000: {
                int type = in.u8();
                if (r.level < PET_LEVEL) {
                    s.send(0x09500180, new StubOut().u8(0));
                } else if (w.pets.containsKey(Integer.valueOf(r.id))) {
                    s.send(0x09500180, new StubOut().u8(1));
                } else {
                    w.pets.put(Integer.valueOf(r.id), Integer.valueOf(type));
                    w.sheet(r).pet.type = type; // the role's pet is of the adopted type
                    s.send(0x09500080, new byte[0]);
                }
                return true;
            }
            case 0x09600000:
                s.send(0x09600080, new StubOut().u8(1));
                return true;
            case 0x09600100: {
                int row = in.u8();
                StubOut out = new StubOut().i16(canMake(r, row));
                int[] need = RECIPES[row - 1];
                for (int i = 0; i < 3; i++) {
                    if (i >= need.length) {
                        out.u8(0);
                        break;
                    }
                    out.u8(1).utf(w.ware(need[i]).item.name);
                }
                s.send(0x09600180, out);
                return true;
            }
            case 0x09600200: {
                int row = in.u8();
                int n = in.u8();
                int most = canMake(r, row);
                n = most >= 10000 ? 0 : n > most ? most : n;
                for (int k = 0; k < n; k++) {
                    int[] need = RECIPES[row - 1];
                    for (int i = 0; i < need.length; i++) {
                        StubWorld.take(r.bag, StubWorld.find(r.bag, need[i]), 1);
                    }
                    StubWorld.add(r.bag, StubWorld.slotFor(r.bag, GEMS[row - 1], 1), GEMS[row - 1], 1);
                }
                s.send(0x09600280, new byte[0]);
                return true;
            }
            case 0x09900000:
                s.send(0x09900080, new StubOut().i32(r.money));
                return true;
            case 0x09900100: {
                StubWorld.Item it = r.bag[in.u8()];
                if (it == null || refineLevel(it) >= TOP_LEVEL) {
                    s.send(0x09900180, new StubOut().u8(1));
                } else {
                    s.send(0x09900180, new StubOut().u8(0).i32(refineCost(it)).i16(STONE).u8(0)
                            .utf(w.ware(STONE).item.name));
                }
                return true;
            }
            case 0x09900200: {
                int slot = in.u8();
                StubWorld.Item it = r.bag[slot];
                int stone = StubWorld.find(r.bag, STONE);
                if (it == null || stone < 0 || refineLevel(it) >= TOP_LEVEL || r.money < refineCost(it)) {
                    s.send(0x09900280, new StubOut().u8(1).u8(-1).u8(0).i32(0));
                    return true;
                }
                r.money -= refineCost(it);
                r.bag[slot] = new StubWorld.Item(it.id, it.icon, it.count, it.name, it.type, it.price, it.flag,
                        (refineLevel(it) + 1) << 4);
                StubWorld.take(r.bag, stone, 1);
                s.send(0x09900280, new StubOut().u8(0).u8(stone).u8(0));
                return true;
            }
            case 0x09A00000: {
                StubWorld.Store st = w.store(r);
                StubOut out = new StubOut();
                for (int i = 0; i < 36; i++) {
                    StubWorld.Item.write(out, st.items[i]);
                }
                s.send(0x09A00080, out.i32(r.money).i32(st.money));
                return true;
            }
            case 0x09A02000:
            case 0x09A03000: {
                boolean put = cmd == 0x09A02000;
                StubWorld.Store st = w.store(r);
                StubWorld.Item[] from = put ? r.bag : st.items;
                StubWorld.Item[] to = put ? st.items : r.bag;
                int slot = in.u8() & 0xFF;
                int n = in.u8() & 0xFF;
                StubWorld.Item it = slot < from.length ? from[slot] : null;
                int dest = it == null || n <= 0 || it.count < n ? -1 : StubWorld.slotFor(to, it, n);
                if (dest < 0) {
                    dest = 36;
                } else {
                    StubWorld.add(to, dest, it, n);
                    StubWorld.take(from, slot, n);
                }
                s.send(put ? 0x09A02080 : 0x09A03080, new StubOut().u8(dest));
                return true;
            }
            case 0x09A04000: {
                in.u8();
                int slot = in.u8() & 0xFF;
                StubWorld.Store st = w.store(r);
                if (slot < st.items.length) {
                    st.items[slot] = null;
                }
                s.send(0x09A04080, new StubOut().u8(0));
                return true;
            }
            case 0x09A05000: {
                StubWorld.Store st = w.store(r);
                List<StubWorld.Item> kept = new ArrayList<StubWorld.Item>();
                for (int i = 0; i < st.items.length; i++) {
                    if (st.items[i] != null) {
                        kept.add(st.items[i]);
                    }
                    st.items[i] = null;
                }
                StubOut out = new StubOut();
                for (int i = 0; i < 36; i++) {
                    st.items[i] = i < kept.size() ? kept.get(i) : null;
                    StubWorld.Item.write(out, st.items[i]);
                }
                s.send(0x09A05080, out);
                return true;
            }
            case 0x09A06000:
            case 0x09A07000: {
                boolean in_ = cmd == 0x09A06000;
                StubWorld.Store st = w.store(r);
                int amount = in.i32();
                int result = amount <= 0 || (in_ ? r.money : st.money) < amount ? 1 : 0;
                if (result == 0) {
                    r.money += in_ ? -amount : amount;
                    st.money += in_ ? amount : -amount;
                }
                s.send(in_ ? 0x09A06080 : 0x09A07080, new StubOut().u8(result));
                return true;
            }
            case 0x09B00000:
            case 0x09B00400: {
                StubWorld.Quest q = w.quest(in.i32());
                if (q == null) {
                    return false;
                }
                StubOut out = new StubOut().utf(q.title).utf(q.text).utf(q.tip);
                if (q.reward == null) {
                    out.i16(0).u8(0).utf("").u8(0);
                } else {
                    out.i16(q.reward.item.id).u8(0).utf(q.reward.item.name).u8(q.rewardCount);
                }
                out.i16(0).u8(0).utf("").u8(0).i32(q.gold).i32(q.exp);
                s.send(cmd == 0x09B00000 ? 0x09B00080 : 0x09B00480, out);
                return true;
            }
            case 0x09B00100: {
                StubWorld.Quest q = w.quest(in.i32());
                Map<Integer, Integer> states = w.questsOf(r);
                if (q == null || states.containsKey(Integer.valueOf(q.id)) || accepted(states) >= StubWorld.MAX_QUESTS) {
                    s.send(0x09B00280, new StubOut().u8(0));
                } else {
                    states.put(Integer.valueOf(q.id), Integer.valueOf(StubWorld.QUEST_ACCEPTED));
                    s.send(0x09B00180, new byte[0]);
                }
                return true;
            }
            case 0x09B00200: {
                int id = in.i32();
                Map<Integer, Integer> states = w.questsOf(r);
                if (Integer.valueOf(StubWorld.QUEST_ACCEPTED).equals(states.get(Integer.valueOf(id)))) {
                    states.remove(Integer.valueOf(id));
                }
                s.send(0x09B00580, new byte[0]);
                return true;
            }
            case 0x09B00300: {
                Map<Integer, Integer> states = w.questsOf(r);
                List<StubWorld.Quest> list = new ArrayList<StubWorld.Quest>();
                for (int i = 0; i < w.quests.size(); i++) {
                    StubWorld.Quest q = w.quests.get(i);
                    if (Integer.valueOf(StubWorld.QUEST_ACCEPTED).equals(states.get(Integer.valueOf(q.id)))) {
                        list.add(q);
                    }
                }
                StubOut out = new StubOut().u8(list.size());
                for (int i = 0; i < list.size(); i++) {
                    StubWorld.Quest q = list.get(i);
                    out.i32(q.id).utf(q.name).u8(q.needItem != 0 && ready(r, q) ? 2 : 1).u8(0); // a visit is done at the NPC
                }
                s.send(0x09B00380, out);
                return true;
            }
            case 0x09B00600: {
                StubWorld.Quest q = w.quest(in.i32());
                in.i16();
                int npc = in.i32();
                Map<Integer, Integer> states = w.questsOf(r);
                if (q == null || q.taker != npc || !Integer.valueOf(StubWorld.QUEST_ACCEPTED).equals(states.get(Integer.valueOf(q.id)))
                        || !ready(r, q)) {
                    s.send(0x09B00780, new StubOut().u8(3));
                    return true;
                }
                int slot = q.reward == null ? 0 : StubWorld.slotFor(r.bag, q.reward.item, q.rewardCount);
                if (slot < 0) {
                    s.send(0x09B00780, new StubOut().u8(1));
                    return true;
                }
                if (q.needItem != 0) {
                    StubWorld.take(r.bag, StubWorld.find(r.bag, q.needItem), 1);
                }
                if (q.reward != null) {
                    StubWorld.add(r.bag, StubWorld.slotFor(r.bag, q.reward.item, q.rewardCount), q.reward.item, q.rewardCount);
                }
                r.money += q.gold;
                states.put(Integer.valueOf(q.id), Integer.valueOf(StubWorld.QUEST_DONE));
                s.send(0x09B00680, new byte[0]);
                return true;
            }
            case 0x09C00000: {
                StubOut out = new StubOut();
                for (int i = 0; i < 6; i++) {
                    out.i16(i < w.notices.size() ? Integer.parseInt(w.notices.get(i)[0]) : 0);
                }
                for (int i = 0; i < w.notices.size() && i < 6; i++) {
                    out.utf(w.notices.get(i)[1]);
                }
                s.send(0x09C00080, out);
                return true;
            }
            case 0x09C00100: {
                String id = "" + in.i16();
                String text = "";
                for (int i = 0; i < w.notices.size(); i++) {
                    if (w.notices.get(i)[0].equals(id)) {
                        text = w.notices.get(i)[2];
                    }
                }
                s.send(0x09C00180, new StubOut().utf(text));
                return true;
            }
            case 0x09C10000: {
                int kind = in.u8();
                StubOut out = new StubOut().u8(kind);
                if (kind == 1) {
                    out.u8(w.sieges.size());
                    for (int i = 0; i < w.sieges.size(); i++) {
                        int[] sg = w.sieges.get(i);
                        out.i16(sg[0]).i32(sg[1]).i32(sg[2]);
                    }
                } else {
                    int humans = 0;
                    int demons = 0;
                    for (int i = 0; i < w.sieges.size(); i++) {
                        int[] sg = w.sieges.get(i);
                        humans += sg[1] > sg[2] ? 1 : 0;
                        demons += sg[2] > sg[1] ? 1 : 0;
                    }
                    out.i32(humans).i32(demons);
                }
                s.send(0x09C10080, out);
                return true;
            }
            case 0x09D00000: {
                List<StubWorld.Figure> figures = w.map(r.mapId).figures;
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < figures.size(); i++) {
                    StubWorld.Figure f = figures.get(i);
                    if (f.kind == 3) {
                        names.add(f.name + " (" + f.tileA + "," + f.tileB + ")");
                    }
                }
                StubOut out = new StubOut().u8(names.size());
                for (int i = 0; i < names.size(); i++) {
                    out.utf(names.get(i));
                }
                s.send(0x09D00080, out);
                return true;
            }
            default:
                return false;
            }
        }
    }

    /** The NPC's menu: its actions, then the quests it gives or takes in for this role. */
    private static void talk(StubSession s, int id) throws IOException {
        StubWorld w = s.world;
        StubWorld.Figure npc = w.map(s.role.mapId).figure(id);
        List<StubWorld.NpcAction> actions = npc == null || npc.kind != 3 ? null : w.npcActions.get(Integer.valueOf(id));
        if (actions == null) {
            s.send(0x09000080, new StubOut().u8(0).u8(0).utf("\u6ca1\u6709\u4eba\u56de\u5e94\u3002")); // nobody answers.
            return;
        }
        Map<Integer, Integer> states = w.questsOf(s.role);
        StubOut tasks = new StubOut();
        int n = 0;
        for (int i = 0; i < w.quests.size(); i++) {
            StubWorld.Quest q = w.quests.get(i);
            Integer state = states.get(Integer.valueOf(q.id));
            if (state == null && q.giver == id) {
                tasks.i32(q.id).utf(q.name).u8(0).u8(0);
                n++;
            } else if (state != null && state.intValue() == StubWorld.QUEST_ACCEPTED && q.taker == id) {
                boolean ready = ready(s.role, q);
                tasks.i32(q.id).utf(q.name).u8(ready ? 2 : 1).u8(ready ? 1 : 0);
                n++;
            }
        }
        StubOut out = new StubOut().u8(actions.size()).u8(n);
        for (int i = 0; i < actions.size(); i++) {
            StubWorld.NpcAction a = actions.get(i);
            out.i32(a.action).utf(a.label);
            if (a.extra != null) {
                out.utf(a.extra);
            }
        }
        s.send(0x09000080, out.bytes(tasks.toBytes()));
    }

    /** The quest can be handed in: the item it asks for is in the bag. */
    private static boolean ready(StubWorld.Role r, StubWorld.Quest q) {
        return q.needItem == 0 || StubWorld.find(r.bag, q.needItem) >= 0;
    }

    private static int accepted(Map<Integer, Integer> states) {
        int n = 0;
        for (Integer v : states.values()) {
            n += v.intValue() == StubWorld.QUEST_ACCEPTED ? 1 : 0;
        }
        return n;
    }

    private static int wearOf(StubWorld w, StubWorld.Item it) {
        Integer v = w.wear.get(it);
        return v == null ? 0 : v.intValue();
    }

    /** How many of the recipe's gem the bag allows (one of each material a gem), or 10000 / 10001. */
    private static int canMake(StubWorld.Role r, int row) {
        int most = StubWorld.STACK;
        int[] need = RECIPES[row - 1];
        for (int i = 0; i < need.length; i++) {
            int have = 0;
            for (int k = 0; k < r.bag.length; k++) {
                if (r.bag[k] != null && r.bag[k].id == need[i]) {
                    have += r.bag[k].count;
                }
            }
            most = have < most ? have : most;
        }
        if (most == 0) {
            return 10001;
        }
        return StubWorld.slotFor(r.bag, GEMS[row - 1], 1) < 0 ? 10000 : most;
    }

    private static int refineLevel(StubWorld.Item it) {
        return (it.level & 0xF0) >> 4;
    }

    private static int refineCost(StubWorld.Item it) {
        return 100 * (refineLevel(it) + 1);
    }
}
