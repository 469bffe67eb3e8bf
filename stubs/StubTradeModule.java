/*
 * Part of the stand-in for the game's server (the real one does not exist): module 13, trade
 * (TradeController.buildResponse / handlePacket). The trades asked for and running are kept in
 * StubWorld.
 * A trade whose other side has left the world is dropped when either side next asks.
 *   0x0D000100 (i32 player id, u8 kind):
 *     kind 1, ask that player -> 0x0D000480 (i32 asker id, UTF asker name) to the player; to the
 *       asker 0x0D000180 u8 2 when the player is not in the world on its map, 1 when either is in
 *       a trade already.
 *     kind 2, accept the trade that player asked for -> 0x0D000180 u8 0 (the trade begins) to
 *       the asker.
 *     kind 3, busy (the client's automatic answer) -> 0x0D000180 u8 6 to the asker.
 *   0x0D000400 cancel -> the one asked refuses: 0x0D000180 u8 3 to the asker; the asker gives
 *     up, or either side leaves a running trade: 0x0D000380 u8 3 to the other side.
 *   0x0D000200 lock (i32 money, 6 x (u8 bag slot, u8 count); slot 100 is an empty place) ->
 *     0x0D000280 (i32 money, 6 x (u8 place, u8 count, UTF item name)) to the other side; an offer
 *     beyond the money or the bag ends the trade: 0x0D000380 u8 7 to both.
 *   0x0D000300 confirm -> when both sides have confirmed, the items and money move and both get
 *     0x0D000380 u8 1; a bag without room for what it gets ends the trade: u8 4 to that side and
 *     5 to the other.
 *   0x0D000500 look at an item of the other side (u8 place) -> 0x0D000580 (empty; the client
 *     reads nothing).
 */
import java.io.IOException;

public final class StubTradeModule implements StubModule {
    static final int EMPTY = 100;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Role me = s.role;
        synchronized (w) {
            StubWorld.Trade t = current(w, me);
            switch (cmd) {
            case 0x0D000100: {
                int id = in.i32();
                int kind = in.u8();
                if (kind == 1) {
                    StubSession to = w.player(id);
                    if (to == null || to == s || to.role.mapId != me.mapId) {
                        s.send(0x0D000180, new StubOut().u8(2));
                    } else if (t != null || current(w, to.role) != null) {
                        s.send(0x0D000180, new StubOut().u8(1));
                    } else {
                        w.newTrade(me, to.role);
                        StubSession.sendQuietly(to, 0x0D000480, new StubOut().i32(me.id).utf(me.name).toBytes());
                    }
                } else if (t != null && !t.started && t.sides[1] == me && t.sides[0].id == id) {
                    if (kind == 2) {
                        t.started = true;
                        tell(w, t.sides[0], new StubOut().u8(0), 0x0D000180);
                    } else {
                        w.endTrade(t);
                        tell(w, t.sides[0], new StubOut().u8(6), 0x0D000180);
                    }
                }
                return true;
            }
            case 0x0D000400: {
                if (t != null) {
                    w.endTrade(t);
                    if (!t.started && t.sides[1] == me) {
                        tell(w, t.sides[0], new StubOut().u8(3), 0x0D000180);
                    } else {
                        tell(w, t.sides[1 - t.side(me)], new StubOut().u8(3), 0x0D000380);
                    }
                }
                return true;
            }
            case 0x0D000200: {
                if (t == null || !t.started) {
                    return true;
                }
                int side = t.side(me);
                t.money[side] = in.i32();
                boolean ok = t.money[side] >= 0 && t.money[side] <= me.money;
                StubOut offer = new StubOut().i32(t.money[side]);
                for (int i = 0; i < 6; i++) {
                    int slot = in.u8() & 0xFF;
                    int count = in.u8();
                    t.slots[side][i] = slot;
                    t.counts[side][i] = count;
                    if (slot == EMPTY) {
                        offer.u8(EMPTY).u8(0).utf("");
                        continue;
                    }
                    int offered = count;
                    for (int j = 0; j < i; j++) {
                        if (t.slots[side][j] == slot) {
                            offered += t.counts[side][j];
                        }
                    }
                    StubWorld.Item item = slot < me.bag.length ? me.bag[slot] : null;
                    if (item == null || count < 1 || offered > item.count) {
                        ok = false;
                        break;
                    }
                    offer.u8(i).u8(count).utf(item.name);
                }
                if (!ok) {
                    end(w, t, 7, 7);
                    return true;
                }
                t.locked[side] = true;
                tell(w, t.sides[1 - side], offer, 0x0D000280);
                return true;
            }
            case 0x0D000300: {
                if (t == null || !t.locked[0] || !t.locked[1]) {
                    return true;
                }
                t.confirmed[t.side(me)] = true;
                if (t.confirmed[0] && t.confirmed[1]) {
                    exchange(w, t);
                }
                return true;
            }
            case 0x0D000500:
                s.send(0x0D000580, new byte[0]);
                return true;
            default:
                return false;
            }
        }
    }

    /** The role's trade; one whose other side has left the world is dropped. */
    private static StubWorld.Trade current(StubWorld w, StubWorld.Role role) {
        StubWorld.Trade t = w.trades.get(Integer.valueOf(role.id));
        if (t != null && (w.player(t.sides[0].id) == null || w.player(t.sides[1].id) == null)) {
            w.endTrade(t);
            return null;
        }
        return t;
    }

    /** Both sides confirmed: each side's offer goes to the other, if both bags have room. */
    private static void exchange(StubWorld w, StubWorld.Trade t) {
        StubWorld.Item[][] after = new StubWorld.Item[2][];
        for (int side = 0; side < 2; side++) {
            after[side] = new StubWorld.Item[t.sides[side].bag.length];
            for (int i = 0; i < after[side].length; i++) {
                StubWorld.Item item = t.sides[side].bag[i];
                after[side][i] = item == null ? null : StubWorld.copy(item, item.count);
            }
        }
        StubWorld.Item[][] given = new StubWorld.Item[2][6];
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 6; i++) {
                int slot = t.slots[side][i];
                if (slot != EMPTY) {
                    given[side][i] = StubWorld.copy(after[side][slot], t.counts[side][i]);
                    StubWorld.take(after[side], slot, t.counts[side][i]);
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 6; i++) {
                StubWorld.Item item = given[1 - side][i];
                if (item != null && StubWorld.put(after[side], item) < 0) {
                    end(w, t, side == 0 ? 4 : 5, side == 0 ? 5 : 4);
                    return;
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            StubWorld.Role r = t.sides[side];
            System.arraycopy(after[side], 0, r.bag, 0, r.bag.length);
            r.money += t.money[1 - side] - t.money[side];
        }
        end(w, t, 1, 1);
    }

    /** Ends the trade with a result code for each side (0x0D000380). */
    private static void end(StubWorld w, StubWorld.Trade t, int first, int second) {
        w.endTrade(t);
        tell(w, t.sides[0], new StubOut().u8(first), 0x0D000380);
        tell(w, t.sides[1], new StubOut().u8(second), 0x0D000380);
    }

    /** Sends to the role's player, when in the world. */
    private static void tell(StubWorld w, StubWorld.Role role, StubOut body, int cmd) {
        StubSession s = w.player(role.id);
        if (s != null) {
            StubSession.sendQuietly(s, cmd, body.toBytes());
        }
    }
}
