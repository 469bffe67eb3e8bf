/*
 * Part of the stand-in for the game's server (the real one does not exist): module 3, the pet
 * (PetMenu.buildRequest / handleResponse). Every role has a pet from the start (StubWorld.Pet):
 * on entering the world the client is told so by 0x01000580 (i32 exp, i32 next exp, u8 pet
 * type), LoginController's record. Pet skills are GameData's (1 bite, 2 pounce, 3 flame,
 * 4 frost, 5 thunder, 6 healing, 7 guard); skills 3 and up craft, needing herbs (HERB, bag code
 * 231) and spirit.
 *   0x03000800 pet info -> 0x03000180 u8 type, u8 level, i32 next exp, i32 exp, i16 max spirit,
 *       i16 spirit, u8 soul, u8 loyalty, UTF name, 4 x (u8 skill, u8 level, i32 proficiency,
 *       i32 next proficiency)
 *   0x03000900 pet skills -> 0x03000980 u8 type, u8 level, 4 x (u8 skill, u8 level)
 *   0x03000100 learn (i32 skill) -> 0x03000280 u8 1 into the first free slot, paying the
 *       merchant's price (SKILL_PRICE x skill, 0x09400080), u8 0 when it is known already, no slot
 *       is free or the money is short
 *   0x03000B00 forget (i32 slot) -> the slot is emptied; the client reads no answer
 *   0x03000500 craft list (i32 skill, u8 level) -> 0x03000680 u8 n, n x (i16 code, UTF name):
 *       the potions that skill level makes (level 1 the HP potion, 2 also MP, 3 also both)
 *   0x03000600 craft one (i32 skill, u8 level, i16 code) -> 0x03000780 4 x (u8 2, UTF HERB |
 *       u8 0, UTF ""; the client lowers a positive value by one and lists a material that is then
 *       not 0), u8 herbs in the bag (at most 9), i16 spirit, i16 spirit per item,
 *       u8 loyalty
 *   0x03000700 craft (u8 skill, i16 code, then i32 1, i32 count, i32 0 for skill 3, else u8 mode,
 *       i32 1, i32 weapon slot) -> 0x03000880 u8 1, UTF name, u8 herbs left: the herbs and spirit
 *       are spent and the potions put in the bag; u8 0, UTF "", u8 0 when herbs, spirit or a bag
 *       slot lack
 *   0x03000C00 view a craftable item (i32 code) -> module 4's detail record 0x04000740
 *   0x03000400 feed (i16 item id of the bag item) -> 0x03000580 u8 1, u8 level, i32 next exp,
 *       i32 exp, i16 max spirit, i16 spirit, u8 soul, u8 loyalty (food: codes 201 and 308; one
 *       is used, each adds soul 5, loyalty 10, exp 20, spirit 20; once the exp reaches the next
 *       level's, the pet levels up and the next level's is 100 x level, as a role's); u8 4 at
 *       soul 85; u8 5 for another item
 */
import java.io.IOException;

public final class StubPetModule implements StubModule {
    static final String HERB = "\u8349\u836f"; // "herb"
    static final int SPIRIT_PER_ITEM = 10;
    /** A pet skill's price is this much money times its number. */
    static final int SKILL_PRICE = 100;
    /** The potions crafted, codes 221, 222 and 223. */
    private static final String[] POTIONS = { "\u751f\u547d\u836f\u6c34", "\u6cd5\u529b\u836f\u6c34",
            "\u5927\u8fd8\u4e39" }; // HP potion, MP potion, elixir (both)

    /** Tells the client, on entering the world, that the role has a pet. */
    static void sendPet(StubSession s) throws IOException {
        StubWorld.Pet p = s.world.sheet(s.role).pet;
        s.send(0x01000580, new StubOut().i32(0).i32(100 * s.role.level).u8(p.type));
    }

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Pet p = w.sheet(s.role).pet;
        switch (cmd) {
        case 0x03000800: {
            StubOut out = new StubOut().u8(p.type).u8(p.level).i32(p.nextExp).i32(p.exp).i16(p.maxSpirit)
                    .i16(p.spirit).u8(p.soul).u8(p.loyalty).utf("");
            synchronized (w) {
                for (int i = 0; i < 4; i++) {
                    out.u8(p.skillIds[i]).u8(p.skillLevels[i]).i32(p.skillExp[i]).i32(100 * p.skillLevels[i]);
                }
            }
            s.send(0x03000180, out);
            return true;
        }
        case 0x03000900: {
            StubOut out = new StubOut().u8(p.type).u8(p.level);
            synchronized (w) {
                for (int i = 0; i < 4; i++) {
                    out.u8(p.skillIds[i]).u8(p.skillLevels[i]);
                }
            }
            s.send(0x03000980, out);
            return true;
        }
        case 0x03000100: {
            int skill = in.i32();
            int ok = 0;
            synchronized (w) {
                int free = -1;
                for (int i = 3; i >= 0; i--) {
                    if (p.skillIds[i] == skill) {
                        free = -2;
                        break;
                    }
                    if (p.skillIds[i] == 0) {
                        free = i;
                    }
                }
                if (free >= 0 && skill > 0 && skill < 8 && s.role.money >= SKILL_PRICE * skill) {
                    s.role.money -= SKILL_PRICE * skill;
                    p.skillIds[free] = skill;
                    p.skillLevels[free] = 1;
                    p.skillExp[free] = 0;
                    ok = 1;
                }
            }
            s.send(0x03000280, new StubOut().u8(ok));
            return true;
        }
        case 0x03000B00: {
            int slot = in.i32();
            synchronized (w) {
                if (slot >= 0 && slot < 4) {
                    p.skillIds[slot] = 0;
                    p.skillLevels[slot] = 0;
                    p.skillExp[slot] = 0;
                }
            }
            return true;
        }
        case 0x03000500: {
            in.i32();
            int level = Math.min(in.u8(), POTIONS.length);
            StubOut out = new StubOut().u8(level);
            for (int i = 0; i < level; i++) {
                out.i16(221 + i).utf(POTIONS[i]);
            }
            s.send(0x03000680, out);
            return true;
        }
        case 0x03000600: {
            StubOut out = new StubOut().u8(2).utf(HERB);
            for (int i = 1; i < 4; i++) {
                out.u8(0).utf("");
            }
            synchronized (w) {
                out.u8(Math.min(herbs(s.role), 9)).i16(p.spirit).i16(SPIRIT_PER_ITEM).u8(p.loyalty);
            }
            s.send(0x03000780, out);
            return true;
        }
        case 0x03000700:
            craft(s, p, in);
            return true;
        case 0x03000C00: {
            int code = in.i32();
            int i = code - 221;
            if (i < 0 || i >= POTIONS.length) {
                return false;
            }
            int hp = i == 1 ? 0 : i == 0 ? 50 : 30;
            int mp = i == 0 ? 0 : i == 1 ? 50 : 30;
            s.send(0x04000740, new StubOut().u8(1).utf(POTIONS[i]).u8(0).u8(0).u8(1).u8(1).i16(hp).i16(mp).i16(0)
                    .utf("").utf(""));
            return true;
        }
        case 0x03000400:
            feed(s, p, in.i16());
            return true;
        default:
            return false;
        }
    }

    private static int herbs(StubWorld.Role r) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            if (r.bag[i] != null && r.bag[i].price == 231) {
                n += r.bag[i].count;
            }
        }
        return n;
    }

    private static void craft(StubSession s, StubWorld.Pet p, StubIn in) throws IOException {
        int skill = in.u8();
        int code = in.i16();
        int count = 1;
        if (skill == 3) {
            in.i32();
            count = in.i32();
            in.i32();
        }
        StubWorld.Role r = s.role;
        int i = code - 221;
        synchronized (s.world) {
            boolean known = false;
            for (int k = 0; k < 4; k++) {
                known |= p.skillIds[k] == skill && skill >= 3;
            }
            if (!known || i < 0 || i >= POTIONS.length || count < 1 || herbs(r) < count
                    || p.spirit < count * SPIRIT_PER_ITEM || StubWorld.put(r.bag, null) < 0) {
                s.send(0x03000880, new StubOut().u8(0).utf("").u8(0));
                return;
            }
            int left = count;
            for (int k = 0; k < 36 && left > 0; k++) {
                StubWorld.Item it = r.bag[k];
                if (it != null && it.price == 231) {
                    int used = Math.min(left, it.count);
                    it.count -= used;
                    left -= used;
                    if (it.count == 0) {
                        r.bag[k] = null;
                    }
                }
            }
            p.spirit -= count * SPIRIT_PER_ITEM;
            StubWorld.put(r.bag, new StubWorld.Item(code, 2, count, POTIONS[i], 0, code, 0, 1));
            s.send(0x03000880, new StubOut().u8(1).utf(POTIONS[i]).u8(Math.min(herbs(r), 9)));
        }
    }

    private static void feed(StubSession s, StubWorld.Pet p, int id) throws IOException {
        StubWorld.Role r = s.role;
        synchronized (s.world) {
            int slot = -1;
            for (int i = 0; i < 36 && slot < 0; i++) {
                if (r.bag[i] != null && r.bag[i].id == id) {
                    slot = i;
                }
            }
            StubWorld.Item it = slot < 0 ? null : r.bag[slot];
            if (it == null || it.price != 201 && it.price != 308) {
                s.send(0x03000580, new StubOut().u8(5));
                return;
            }
            if (p.soul >= 85) {
                s.send(0x03000580, new StubOut().u8(4));
                return;
            }
            if (--it.count <= 0) {
                r.bag[slot] = null;
            }
            p.soul = Math.min(p.soul + 5, 85);
            p.loyalty = Math.min(p.loyalty + 10, 100);
            p.exp += 20;
            if (p.exp >= p.nextExp) {
                p.exp -= p.nextExp;
                p.level++;
                p.nextExp = 100 * p.level;
            }
            p.spirit = Math.min(p.spirit + 20, p.maxSpirit);
            s.send(0x03000580, new StubOut().u8(1).u8(p.level).i32(p.nextExp).i32(p.exp).i16(p.maxSpirit)
                    .i16(p.spirit).u8(p.soul).u8(p.loyalty));
        }
    }
}
