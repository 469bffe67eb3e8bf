/*
 * Part of the stand-in for the game's server (the real one does not exist): module 4, the bag
 * and the equipment (PlayerInventoryUi.buildPacket / parsePacket). A bag record is
 * StubWorld.Item.write's; an item's code (its "price" field) says what it is, as the client's
 * ItemSlots.kindOf reads it: 101-122 and 311-321 equipment (101-105 and 311-315 weapons),
 * 221-232 and other listed codes usable (221 HP potion +50, 222 MP potion +50, 223 both +30,
 * 325 the splitting tool), 201 and 308 pet food, 211 and 323 gems.
 *   0x04000100 bag -> 0x04000180 36 bag records, i32 money
 *   0x04000200 bag and equipment -> 0x04000280 36 bag records, 8 x (i16 id, u8 icon, UTF name,
 *       u8 type, i16 code), i32 money
 *   0x04000400 equip (u8 equipment slot, u8 bag slot) -> 0x04000480 u8 0 and the two swap, or
 *       u8 1 when the bag item is no equipment or does not go in that slot
 *   0x04000500 use (u8 1, i16 bag slot) -> 0x04000580 u8 1, i32 HP gain, i32 MP gain (potions;
 *       HP and MP kept, at most the maximum), u8 5 for another usable item, u8 2 + i32 3 + i32 0
 *       (not usable); one of the stack is used up
 *     (u8 0, i16 n: the hotbar's item 15 + n - 1) -> the first bag item of code 220 + n is
 *       used: 0x04000580 as above (the client drops it) and 0x02000B80 (i32 id, i32 hp,
 *       i32 maxHp, i32 mp, i32 maxMp), the scene's record of the player's HP and MP
 *   0x04000600 unequip (u8 slot) -> 0x04000680 u8 the bag slot it goes to, 38 bag full,
 *       39 nothing there
 *   0x04000700 detail (u8 1, u8 1 bag / 0 equipment, u8 slot; or u8 0, i32 player id, u8 slot
 *       of that player's equipment) -> by the item's kind: weapon 0x04000710, other equipment
 *       0x04000720, usable 0x04000740 (u8 0 alone when the slot is empty), others 0x04000750;
 *       the fields as PlayerInventoryUi.showItemDetail reads them
 *   0x04000800 drop (u8 1 bag / 0 equipment, u8 slot) -> the item is gone; 0x04000880
 *   0x04000900 sell prices -> 0x04000980 36 x i32: what a shop pays for one of each bag slot's item
 *   0x04000A00 tidy -> the bag's items move to the front; 0x04000A80 36 bag records
 *   0x04000B00 inlay (u8 gem's bag slot, u8 1 bag / 0 equipment, u8 slot) -> 0x04000B80 u8 1 (one
 *       gem used, the item's sockets fill), 3 no equipment, 4 no empty socket (weapons have 2
 *       sockets, other equipment 1)
 *   0x04000C00 detail of a ware, a mall item or a quest's reward (i16 item id) -> the record
 *       0x04000700 gives for that item in the bag; none for an id that no shop or mall offers
 *   0x04000F00 split (u8 tool's bag slot, u8 equipment's bag slot) -> 0x04000F80 u8 1, u8 slot,
 *       i16 id, u8 icon, UTF name, u8 type, i16 code: both are gone, a gem is in the bag; u8 0
 *       when the second is no equipment or of a higher type than the tool
 */
import java.io.IOException;

public final class StubItemModule implements StubModule {
    /** The gem a split gives. */
    static final String GEM = "\u5b9d\u77f3"; // "gem"

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Role r = s.role;
        switch (cmd) {
        case 0x04000100:
            s.send(0x04000180, bag(r).i32(r.money));
            return true;
        case 0x04000200: {
            StubOut out = bag(r);
            synchronized (w) {
                for (int i = 0; i < 8; i++) {
                    StubWorld.Item it = r.equipment[i];
                    if (it == null) {
                        out.i16(0).u8(0).utf("").u8(0).i16(0);
                    } else {
                        out.i16(it.id).u8(it.icon).utf(it.name).u8(it.type).i16(it.price);
                    }
                }
            }
            s.send(0x04000280, out.i32(r.money));
            return true;
        }
        case 0x04000400: {
            int slot = in.u8();
            int from = in.u8();
            int result = 1;
            synchronized (w) {
                StubWorld.Item it = from >= 0 && from < 36 ? r.bag[from] : null;
                if (it != null && slot >= 0 && slot < 8 && fits(it.price, slot)) {
                    r.bag[from] = r.equipment[slot];
                    r.equipment[slot] = it;
                    result = 0;
                }
            }
            s.send(0x04000480, new StubOut().u8(result));
            return true;
        }
        case 0x04000500:
            use(s, in.u8(), in.i16());
            return true;
        case 0x04000600: {
            int slot = in.u8();
            int to;
            synchronized (w) {
                if (slot < 0 || slot >= 8 || r.equipment[slot] == null) {
                    to = 39;
                } else {
                    to = StubWorld.put(r.bag, r.equipment[slot]);
                    if (to < 0) {
                        to = 38;
                    } else {
                        r.equipment[slot] = null;
                    }
                }
            }
            s.send(0x04000680, new StubOut().u8(to));
            return true;
        }
        case 0x04000700:
            detail(s, in);
            return true;
        case 0x04000800: {
            int mode = in.u8();
            int slot = in.u8();
            synchronized (w) {
                StubWorld.Item[] box = mode == 1 ? r.bag : r.equipment;
                if (slot >= 0 && slot < box.length) {
                    box[slot] = null;
                }
            }
            s.send(0x04000880, new byte[0]);
            return true;
        }
        case 0x04000900: {
            StubOut out = new StubOut();
            synchronized (w) {
                for (int i = 0; i < 36; i++) {
                    out.i32(w.sellPrice(r.bag[i]));
                }
            }
            s.send(0x04000980, out);
            return true;
        }
        case 0x04000A00:
            synchronized (w) {
                StubWorld.Item[] items = r.bag.clone();
                java.util.Arrays.fill(r.bag, null);
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        StubWorld.put(r.bag, items[i]);
                    }
                }
            }
            s.send(0x04000A80, bag(r));
            return true;
        case 0x04000B00:
            s.send(0x04000B80, new StubOut().u8(inlay(w, r, in.u8(), in.u8(), in.u8())));
            return true;
        case 0x04000F00:
            split(s, in.u8(), in.u8());
            return true;
        case 0x04000C00: {
            int id = in.i16();
            StubWorld.Ware ware = w.ware(id);
            StubWorld.MallItem m = w.mallItem(id);
            if (ware == null && m == null) {
                return false;
            }
            describe(s, ware != null ? ware.item : m.item);
            return true;
        }
        default:
            return false;
        }
    }

    private static StubOut bag(StubWorld.Role r) {
        StubOut out = new StubOut();
        for (int i = 0; i < 36; i++) {
            StubWorld.Item.write(out, r.bag[i]);
        }
        return out;
    }

    static boolean isEquipment(int code) {
        return code >= 101 && code <= 122 || code >= 311 && code <= 321;
    }

    static boolean isWeapon(int code) {
        return code >= 101 && code <= 105 || code >= 311 && code <= 315;
    }

    /** The equipment slot of a code, as PlayerInventoryUi.chooseEquipSlot picks it (rings: 6, 7). */
    private static boolean fits(int code, int slot) {
        if (isWeapon(code)) {
            return slot == 4;
        }
        int[][] slots = { { 111, 316, 0 }, { 112, 317, 1 }, { 113, 318, 2 }, { 114, 319, 5 }, { 121, 320, 3 } };
        for (int i = 0; i < slots.length; i++) {
            if (code == slots[i][0] || code == slots[i][1]) {
                return slot == slots[i][2];
            }
        }
        return (code == 122 || code == 321) && (slot == 6 || slot == 7);
    }

    /** HP and MP a potion gives, or null for another item. */
    private static int[] potion(int code) {
        switch (code) {
        case 221:
            return new int[] { 50, 0 };
        case 222:
            return new int[] { 0, 50 };
        case 223:
            return new int[] { 30, 30 };
        default:
            return null;
        }
    }

    private static void use(StubSession s, int state, int n) throws IOException {
        StubWorld w = s.world;
        StubWorld.Role r = s.role;
        StubWorld.Sheet c = w.sheet(r);
        int slot = -1;
        synchronized (w) {
            if (state != 0) {
                slot = n;
            } else {
                for (int i = 0; i < 36 && slot < 0; i++) {
                    if (r.bag[i] != null && r.bag[i].price == 220 + n) {
                        slot = i;
                    }
                }
            }
            StubWorld.Item it = slot >= 0 && slot < 36 ? r.bag[slot] : null;
            StubOut out = new StubOut();
            if (it == null || isEquipment(it.price) || it.price == 201 || it.price == 308 || it.price == 211
                    || it.price == 323) {
                out.u8(2).i32(3).i32(0);
            } else {
                int[] gain = potion(it.price);
                if (gain != null) {
                    c.hp = Math.min(c.hp + gain[0], StubSceneModule.maxHp(r));
                    c.mp = Math.min(c.mp + gain[1], 50);
                    out.u8(1).i32(gain[0]).i32(gain[1]);
                } else {
                    out.u8(5).i32(0).i32(0);
                }
                if (--it.count <= 0) {
                    r.bag[slot] = null;
                }
            }
            s.send(0x04000580, out);
            if (state == 0 && it != null) {
                s.send(0x02000B80, new StubOut().i32(r.id).i32(c.hp).i32(StubSceneModule.maxHp(r)).i32(c.mp).i32(50));
            }
        }
    }

    private static void detail(StubSession s, StubIn in) throws IOException {
        StubWorld.Item it = null;
        synchronized (s.world) {
            if (in.u8() == 1) {
                int mode = in.u8();
                int slot = in.u8();
                StubWorld.Item[] box = mode == 1 ? s.role.bag : s.role.equipment;
                it = slot >= 0 && slot < box.length ? box[slot] : null;
            } else {
                StubSession o = s.world.player(in.i32());
                int slot = in.u8();
                it = o == null || slot < 0 || slot >= 8 ? null : o.role.equipment[slot];
            }
        }
        if (it == null) {
            s.send(0x04000740, new StubOut().u8(0));
            return;
        }
        describe(s, it);
    }

    /** The detail record of the item, by its kind. */
    private static void describe(StubSession s, StubWorld.Item it) throws IOException {
        int used = s.world.inlaid.containsKey(it) ? s.world.inlaid.get(it).intValue() : 0;
        String text = "\u6570\u91cf\uff1a" + it.count; // "count: n"
        if (isEquipment(it.price)) {
            boolean weapon = isWeapon(it.price);
            StubOut out = new StubOut().utf(it.name).u8(it.type).u8(0);
            if (weapon) {
                out.i16(8 + 2 * it.type).i16(12 + 2 * it.type);
            } else {
                out.i16(4 + 2 * it.type);
            }
            out.u8(used).u8(weapon ? 2 : 1).i32(100).i32(100);
            if (weapon) {
                out.i16(10);
            }
            out.u8(1).u8(15).u8(0).u8(it.flag).u8(it.level == 2 ? 2 : 0);
            for (int i = weapon ? 0 : 3; i < 11; i++) {
                out.i16(i == 6 ? 2 * used : 0); // strength +2 for each gem
            }
            if (weapon) {
                out.utf(text);
            }
            s.send(weapon ? 0x04000710 : 0x04000720, out);
        } else if (it.price == 201 || it.price == 308 || it.price == 211 || it.price == 323) {
            s.send(0x04000750, new StubOut().utf(it.name).u8(it.type).u8(0).u8(1).utf(text));
        } else {
            int[] gain = potion(it.price);
            s.send(0x04000740, new StubOut().u8(1).utf(it.name).u8(it.type).u8(0).u8(1).u8(1)
                    .i16(gain == null ? 0 : gain[0]).i16(gain == null ? 0 : gain[1]).i16(0).utf("").utf(text));
        }
    }

    private static int inlay(StubWorld w, StubWorld.Role r, int gemSlot, int mode, int slot) {
        synchronized (w) {
            StubWorld.Item gem = gemSlot >= 0 && gemSlot < 36 ? r.bag[gemSlot] : null;
            StubWorld.Item[] box = mode == 1 ? r.bag : r.equipment;
            StubWorld.Item it = slot >= 0 && slot < box.length ? box[slot] : null;
            if (gem == null || (gem.price != 211 && gem.price != 323) || it == null || !isEquipment(it.price)) {
                return 3;
            }
            int used = w.inlaid.containsKey(it) ? w.inlaid.get(it).intValue() : 0;
            if (used >= (isWeapon(it.price) ? 2 : 1)) {
                return 4;
            }
            w.inlaid.put(it, Integer.valueOf(used + 1));
            if (--gem.count <= 0) {
                r.bag[gemSlot] = null;
            }
            return 1;
        }
    }

    private static void split(StubSession s, int tool, int target) throws IOException {
        StubWorld.Role r = s.role;
        StubOut out = new StubOut();
        synchronized (s.world) {
            StubWorld.Item t = tool >= 0 && tool < 36 ? r.bag[tool] : null;
            StubWorld.Item it = target >= 0 && target < 36 ? r.bag[target] : null;
            if (t == null || t.price != 325 || it == null || !isEquipment(it.price) || it.type == 0 || t.type < it.type) {
                s.send(0x04000F80, out.u8(0));
                return;
            }
            r.bag[tool] = null;
            r.bag[target] = null;
            StubWorld.Item gem = new StubWorld.Item(211, 3, 1, GEM, it.type, 211, 0, 1);
            int slot = StubWorld.put(r.bag, gem);
            out.u8(1).u8(slot).i16(gem.id).u8(gem.icon).utf(gem.name).u8(gem.type).i16(gem.price);
        }
        s.send(0x04000F80, out);
    }
}
