/*
 * Part of the stand-in for the game's server (the real one does not exist): module 10, another
 * player's equipment (PlayerInventoryUi.buildPacket / parsePacket, from the target menu).
 *   0x0A000100 view (i32 player id) -> 0x0A000180 u8 0 when that player is not in the world on
 *       this map; else u8 1, UTF name, u8 level, u8 race/class, i32 hp, i32 maxHp, i32 mp,
 *       i32 maxMp, i16 dodge, i16 defence, i32 x 3 resistances, i16 attack min, i16 attack max,
 *       i16 magic attack, i16 hit, i16 critical, UTF clan "", i32 honour kills 0, UTF spouse,
 *       8 x (u8 icon, UTF name, u8 type) of its equipment
 * The values are the other player's, as StubAttributeModule computes them; the details of one
 * piece are module 4's (0x04000700 with that player's id).
 */
import java.io.IOException;

public final class StubEquipModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (cmd != 0x0A000100 || s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubSession o = w.player(in.i32());
        if (o == null || o.role.mapId != s.role.mapId) {
            s.send(0x0A000180, new StubOut().u8(0));
            return true;
        }
        StubWorld.Role r = o.role;
        StubWorld.Sheet c = w.sheet(r);
        int[] a = c.attributes;
        StubOut out = new StubOut().u8(1).utf(r.name).u8(r.level).u8(r.type & 7).i32(c.hp)
                .i32(StubSceneModule.maxHp(r)).i32(c.mp).i32(50).i16(10 + a[3]).i16(5 + a[0]).i32(0).i32(0).i32(0)
                .i16(10 + 2 * a[1]).i16(15 + 2 * a[1]).i16(10 + 2 * a[2]).i16(50 + 2 * a[3]).i16(10 * a[4]).utf("")
                .i32(0);
        Integer spouse = w.spouses.get(Integer.valueOf(r.id));
        StubSession sp = spouse == null ? null : w.player(spouse.intValue());
        out.utf(sp != null ? sp.role.name : "\u65e0"); // "none"
        synchronized (w) {
            for (int i = 0; i < 8; i++) {
                StubWorld.Item it = r.equipment[i];
                if (it == null) {
                    out.u8(0).utf("").u8(0);
                } else {
                    out.u8(it.icon).utf(it.name).u8(it.type);
                }
            }
        }
        s.send(0x0A000180, out);
        return true;
    }
}
