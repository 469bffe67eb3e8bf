/*
 * Part of the stand-in for the game's server (the real one does not exist): module 2, the objects
 * in the scene (PacketHandler2.buildPacket / handlePacket).
 *   on 0x20000200 (map ready): 0x02000380 kind 4, the own player:
 *       u8 4, i32 id, i32 x, i32 y, u8 type, u8 0, u8 0, u8 level, UTF name, i32 maxHp, i32 hp,
 *       i32 50, i32 mp, i32 status 0, 14 x u8 skill level 0 (hp and mp as the fights left them)
 *     then one 0x02000380 per NPC (u8 3, i32 id, i32 x, i32 y, u8 type, u8 0, UTF name),
 *     per monster (u8 2, i32 id, i32 x, i32 y, u8 type, u8 level, UTF name, i32 maxHp, i32 hp,
 *     u8 0, u8 0, i32 status 0) and per other player on the map (u8 1, the kind-4 fields up to
 *     the mp, then i32 status 0); the others get this player as kind 1.
 *   0x02000100 position (i32 x, i32 y) -> kept; 0x02000180 (i32 id, i32 x, i32 y) to the others
 *   0x02000200 attack or skill (i32 target, i32 x, i32 y, u8 facing, u8 skill) on a monster of the
 *     map, to the players there: 0x02000580 skill used (i32 caster, i32 x, i32 y, u8 facing,
 *     i32 target, u8 skill), 0x02000680 the monster's HP (i32 id, i32 maxHp, i32 hp, i32 100,
 *     i32 100, i16 0, i32 status 0); a skill (1-14, 10 MP) also 0x02C00080 effect (i32 target,
 *     u8 skill) and the caster's 0x02000680. Damage: 40 + 10 x level, twice that for a skill.
 *     Each blow wears every piece the player has equipped: its repair (StubWorld.wear) costs
 *     the monster's level more.
 *     A monster at 0 HP: 0x02000780 death (i32 id), 0x02000480 removal (i32 id, u8 0), and to the
 *     caster 0x02000880 reward (u8 1, i32 exp 30 x monster level, i32 money 10 x monster level,
 *     i32 exp now, i32 exp of the next level 100 x level, u8 free bag slots, u8 0 items, UTF "";
 *     the bandit's: u8 1, UTF the name of StubWorld.TOKEN, which goes into the bag when it has room)
 *     and, when the experience reaches the next level, 0x02000980 level up (i32 id, i32 exp,
 *     i32 next, u8 level, i32 maxHp, i32 50; HP and MP refilled). A monster left alive hits back
 *     (6 x its level squared): 0x02000580 from it with skill 0, the player's 0x02000680, and at
 *     0 HP 0x02000780 death (i32 id). A dead monster comes back when a player enters its map.
 *   0x02000C00 revive -> 0x02000C80 (i32 id, i32 x, i32 y: the spawn tile), 0x02000B80 (i32 id,
 *     i32 hp, i32 maxHp, i32 50, i32 50), then the player leaves the scene (0x02000480 for what
 *     stands there) and gets its map again (0x20000180, StubMapModule) to come back at the spawn
 *   leaving the world -> 0x02000480 (i32 id, u8 0) to the others
 * Pixel positions put each object on the centre of its tile as TileMap computes it.
 */
import java.io.IOException;
import java.util.List;

public final class StubSceneModule implements StubModule {
    /** The bandit, who leaves StubWorld.TOKEN in its killer's bag. */
    static final int BANDIT = 60003;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        switch (cmd) {
        case 0x02000100: {
            int x = in.i32();
            int y = in.i32();
            if (s.role == null || !s.inWorld) {
                return true;
            }
            s.role.x = x;
            s.role.y = y;
            byte[] move = new StubOut().i32(s.role.id).i32(x).i32(y).toBytes();
            List<StubSession> others = s.others();
            for (int i = 0; i < others.size(); i++) {
                StubSession.sendQuietly(others.get(i), 0x02000180, move);
            }
            return true;
        }
        case 0x02000200: {
            int target = in.i32();
            in.i32();
            in.i32();
            int facing = in.u8();
            int skill = in.u8();
            if (s.role != null && s.inWorld) {
                attack(s, target, facing, skill);
            }
            return true;
        }
        case 0x02000C00: {
            if (s.role == null) {
                return true;
            }
            StubWorld.GameMap map = s.world.map(s.role.mapId);
            s.role.x = map.pixelX(map.spawnA, map.spawnB);
            s.role.y = map.pixelY(map.spawnA, map.spawnB);
            synchronized (s.world) {
                StubWorld.Sheet f = s.world.sheet(s.role);
                f.hp = maxHp(s.role);
                f.mp = 50;
            }
            s.send(0x02000C80, new StubOut().i32(s.role.id).i32(s.role.x).i32(s.role.y));
            s.send(0x02000B80, new StubOut().i32(s.role.id).i32(maxHp(s.role)).i32(maxHp(s.role)).i32(50).i32(50));
            if (s.inWorld) {
                s.leaveWorld();
                for (int i = 0; i < map.figures.size(); i++) {
                    s.send(0x02000480, new StubOut().i32(map.figures.get(i).id).u8(0));
                }
                List<StubSession> others = s.world.playersOn(map.id);
                for (int i = 0; i < others.size(); i++) {
                    s.send(0x02000480, new StubOut().i32(others.get(i).role.id).u8(0));
                }
                StubMapModule.sendMapHeader(s, map);
            }
            return true;
        }
        default:
            return false;
        }
    }

    static int maxHp(StubWorld.Role r) {
        return 100 + 20 * (r.level - 1);
    }

    /** A monster's hit points now. */
    private static int monsterHp(StubWorld world, StubWorld.Figure m) {
        Integer hp = world.monsterHp.get(Integer.valueOf(m.id));
        return hp == null ? m.maxHp : hp.intValue();
    }

    /** The player hits a monster of its map with skill 0 (the plain attack) or a skill. */
    private static void attack(StubSession s, int targetId, int facing, int skill) throws IOException {
        StubWorld w = s.world;
        StubWorld.Role r = s.role;
        StubWorld.GameMap map = w.map(r.mapId);
        StubWorld.Figure m = map.figure(targetId);
        List<StubSession> here = w.playersOn(r.mapId);
        int hp;
        StubWorld.Sheet me;
        synchronized (w) {
            me = w.sheet(r);
            if (m == null || m.kind != 2 || monsterHp(w, m) <= 0 || me.hp <= 0 || skill > 14 || skill > 0 && me.mp < 10) {
                return;
            }
            int damage = 40 + 10 * r.level;
            if (skill > 0) {
                damage *= 2;
                me.mp -= 10;
            }
            hp = Math.max(0, monsterHp(w, m) - damage);
            w.monsterHp.put(Integer.valueOf(m.id), Integer.valueOf(hp));
            for (int i = 0; i < r.equipment.length; i++) { // each blow wears what the player wears
                if (r.equipment[i] != null) {
                    Integer worn = w.wear.get(r.equipment[i]);
                    w.wear.put(r.equipment[i], Integer.valueOf((worn == null ? 0 : worn.intValue()) + m.level));
                }
            }
        }
        toAll(here, 0x02000580, new StubOut().i32(r.id).i32(r.x).i32(r.y).u8(facing).i32(m.id).u8(skill));
        toAll(here, 0x02000680, new StubOut().i32(m.id).i32(m.maxHp).i32(hp).i32(100).i32(100).i16(0).i32(0));
        if (skill > 0) {
            toAll(here, 0x02C00080, new StubOut().i32(m.id).u8(skill));
            s.send(0x02000680, hpRecord(r, me));
        }
        if (hp == 0) {
            toAll(here, 0x02000780, new StubOut().i32(m.id));
            toAll(here, 0x02000480, new StubOut().i32(m.id).u8(0));
            reward(s, m, me);
            return;
        }
        // The monster hits back.
        int mx = map.pixelX(m.tileA, m.tileB);
        int my = map.pixelY(m.tileA, m.tileB);
        synchronized (w) {
            me.hp = Math.max(0, me.hp - 6 * m.level * m.level);
        }
        toAll(here, 0x02000580, new StubOut().i32(m.id).i32(mx).i32(my).u8(0).i32(r.id).u8(0));
        toAll(here, 0x02000680, hpRecord(r, me));
        if (me.hp == 0) {
            toAll(here, 0x02000780, new StubOut().i32(r.id));
        }
    }

    /** The experience and money for a monster, and the level up when the experience reaches it. */
    private static void reward(StubSession s, StubWorld.Figure m, StubWorld.Sheet me) throws IOException {
        StubWorld.Role r = s.role;
        int exp = 30 * m.level;
        int money = 10 * m.level;
        int free = 0;
        boolean up;
        synchronized (s.world) {
            r.money += money;
            me.exp += exp;
            StubWorld.Item drop = m.id == BANDIT ? StubWorld.TOKEN : null;
            int slot = drop == null ? -1 : StubWorld.slotFor(r.bag, drop, 1);
            if (slot >= 0) {
                StubWorld.add(r.bag, slot, drop, 1);
            }
            for (int i = 0; i < r.bag.length; i++) {
                if (r.bag[i] == null) {
                    free++;
                }
            }
            StubOut out = new StubOut().u8(1).i32(exp).i32(money).i32(me.exp).i32(100 * r.level).u8(free);
            out = slot >= 0 ? out.u8(1).utf(drop.name) : out.u8(0);
            s.send(0x02000880, out.utf(""));
            up = me.exp >= 100 * r.level;
            if (up) {
                me.exp -= 100 * r.level;
                r.level++;
                me.hp = maxHp(r);
                me.mp = 50;
                me.freePoints += 5;
            }
        }
        if (up) {
            toAll(s.world.playersOn(r.mapId), 0x02000980, new StubOut().i32(r.id).i32(me.exp).i32(100 * r.level)
                    .u8(r.level).i32(maxHp(r)).i32(50));
        }
    }

    /** The HP/MP record of a role (0x02000680). */
    private static StubOut hpRecord(StubWorld.Role r, StubWorld.Sheet f) {
        return new StubOut().i32(r.id).i32(maxHp(r)).i32(f.hp).i32(50).i32(f.mp).i16(0).i32(0);
    }

    private static void toAll(List<StubSession> players, int cmd, StubOut body) {
        byte[] b = body.toBytes();
        for (int i = 0; i < players.size(); i++) {
            StubSession.sendQuietly(players.get(i), cmd, b);
        }
    }

    /** Sends the player's own spawn, then what stands on its map; tells the others. */
    public static void enterWorld(StubSession s) throws IOException {
        StubWorld.Role r = s.role;
        StubWorld.GameMap map = s.world.map(r.mapId);
        if (r.x < 0 || r.y < 0) {
            r.x = map.pixelX(map.spawnA, map.spawnB);
            r.y = map.pixelY(map.spawnA, map.spawnB);
        }
        synchronized (s.world) {
            for (int i = 0; i < map.figures.size(); i++) {
                if (monsterHp(s.world, map.figures.get(i)) <= 0) {
                    s.world.monsterHp.remove(Integer.valueOf(map.figures.get(i).id));
                }
            }
        }
        StubOut own = player(s.world, r, 4).i32(0);
        for (int i = 0; i < 14; i++) {
            own.u8(0);
        }
        s.send(0x02000380, own);
        for (int i = 0; i < map.figures.size(); i++) {
            StubWorld.Figure f = map.figures.get(i);
            int x = map.pixelX(f.tileA, f.tileB);
            int y = map.pixelY(f.tileA, f.tileB);
            StubOut out = new StubOut().u8(f.kind).i32(f.id).i32(x).i32(y).u8(f.type);
            if (f.kind == 3) {
                out.u8(0).utf(f.name);
            } else {
                out.u8(f.level).utf(f.name).i32(f.maxHp).i32(monsterHp(s.world, f)).u8(0).u8(0).i32(0);
            }
            s.send(0x02000380, out);
        }
        List<StubSession> others = s.world.playersOn(r.mapId);
        s.inWorld = true;
        byte[] me = player(s.world, r, 1).i32(0).toBytes();
        for (int i = 0; i < others.size(); i++) {
            StubSession o = others.get(i);
            if (o != s && o.role != null) {
                s.send(0x02000380, player(s.world, o.role, 1).i32(0));
                StubSession.sendQuietly(o, 0x02000380, me);
            }
        }
    }

    /** The player record shared by kinds 4 (own) and 1 (another player). */
    private static StubOut player(StubWorld world, StubWorld.Role r, int kind) {
        StubWorld.Sheet f;
        synchronized (world) {
            f = world.sheet(r);
        }
        return new StubOut().u8(kind).i32(r.id).i32(r.x).i32(r.y).u8(r.type).u8(0).u8(0).u8(r.level)
                .utf(r.name).i32(maxHp(r)).i32(f.hp).i32(50).i32(f.mp);
    }

    /** Tells the other players on the map that this one has gone. */
    static void announceRemoval(StubSession s) {
        if (s.role == null) {
            return;
        }
        byte[] gone = new StubOut().i32(s.role.id).u8(0).toBytes();
        List<StubSession> others = s.others();
        for (int i = 0; i < others.size(); i++) {
            StubSession.sendQuietly(others.get(i), 0x02000480, gone);
        }
    }
}
