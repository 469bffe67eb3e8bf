/*
 * Part of the stand-in for the game's server (the real one does not exist): module 14, the
 * auction (AuctionController.buildPacket / handlePacket). The lots and what each player's list
 * shows are kept in StubWorld; a lot's row value is its id. Lots whose time is up are settled at
 * the next request: the item goes by mail to the highest bidder (back to the seller when nobody
 * bid), the price by mail to the seller. A bought-out lot is settled at once.
 *   0x0E000800 fees -> 0x0E000880 i16 a, i16 b, i16 c: the deposit for h hours is a*h*h + b*h + c.
 *   0x0E000400 may I sell -> 0x0E000380 u8 1, or 0 with MAX_LOTS lots on sale already; i32 money.
 *   0x0E000100 sell (u8 bag slot, u8 count, i32 start price, i32 buyout, u8 hours) ->
 *     0x0E000480 u8 1 on sale (the deposit is taken, the items leave the bag), 0 money below
 *     the deposit, 2 the item cannot be sold (no such item or count, bound, a start price of 0,
 *     a buyout below it, hours not offered, MAX_LOTS lots on sale already).
 *   0x0E000200 category (u8) -> the list's first page of that category.
 *   0x0E000500 list (u8 category, u8 1 next page / 2 previous page) -> the next or previous page
 *     of the category shown, or the first page of another category.
 *   list: 0x0E000180 i32 money, i32 page, i32 pages, 7 x (i64 lot id, UTF name, u8 icon, u8
 *     level, u8 count, i32 price, i32 buyout, i16 minutes left); an empty row is all 0 and "".
 *     Categories: 0 all, 1-5 weapons, 6-10 armour (the stand-in matches the item's kind, not the
 *     sub-kind), 15 materials, 16 consumables, 17 the player's own lots.
 *   0x0E000300 bid (i64 lot id, i32 bid) -> 0x0E000280 u8 result, i32 money: 1 the bid is the
 *     highest (its money is held back; the bid it passed is given back), 2 bought at the buyout,
 *     3 the lot is gone, 4 the bid is below the price, or equals it with a bid there already, or
 *     is above the money, 5 one's own lot, 6 already the highest bidder.
 *   0x0E000600 refresh, 0x0E000700 lot info (i64 lot id) -> 0x0E000580 u8 1 (0: the lot is
 *     gone), i32 price, i16 minutes left.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StubAuctionModule implements StubModule {
    static final int FEE_A = 0, FEE_B = 5, FEE_C = 10;
    static final int MAX_LOTS = 10;
    static final int ROWS = 7;
    private static final int[] HOURS = {2, 5, 12, 16, 24};

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Role me = s.role;
        synchronized (w) {
            settle(w, System.currentTimeMillis());
            switch (cmd) {
            case 0x0E000800:
                s.send(0x0E000880, new StubOut().i16(FEE_A).i16(FEE_B).i16(FEE_C));
                return true;
            case 0x0E000400:
                s.send(0x0E000380, new StubOut().bool(lotsOf(w, me) < MAX_LOTS).i32(me.money));
                return true;
            case 0x0E000100: {
                int slot = in.u8();
                int count = in.u8();
                int price = in.i32();
                int buyout = in.i32();
                int hours = in.u8();
                StubWorld.Item item = slot >= 0 && slot < me.bag.length ? me.bag[slot] : null;
                int deposit = FEE_A * hours * hours + FEE_B * hours + FEE_C;
                int result;
                if (item == null || count < 1 || count > item.count || item.flag != 1 || (item.level & 0xF) == 1
                        || price <= 0 || buyout < price || !offered(hours) || lotsOf(w, me) >= MAX_LOTS) {
                    result = 2;
                } else if (me.money < deposit) {
                    result = 0;
                } else {
                    me.money -= deposit;
                    w.newLot(me, StubWorld.copy(item, count), price, buyout,
                            System.currentTimeMillis() + hours * 3600000L);
                    StubWorld.take(me.bag, slot, count);
                    result = 1;
                }
                s.send(0x0E000480, new StubOut().u8(result));
                return true;
            }
            case 0x0E000200:
                list(s, in.u8(), 0);
                return true;
            case 0x0E000500:
                list(s, in.u8(), in.u8() == 2 ? -1 : 1);
                return true;
            case 0x0E000300: {
                StubWorld.Lot lot = w.lot(readLong(in));
                int bid = in.i32();
                int result;
                if (lot == null) {
                    result = 3;
                } else if (lot.seller == me) {
                    result = 5;
                } else if (lot.bidder == me) {
                    result = 6;
                } else if (bid > me.money || bid < lot.price || (bid == lot.price && lot.bidder != null)) {
                    result = 4;
                } else {
                    if (lot.bidder != null) {
                        lot.bidder.money += lot.price;
                    }
                    me.money -= bid;
                    lot.bidder = me;
                    lot.price = bid;
                    result = 1;
                    if (bid >= lot.buyout) {
                        sold(w, lot);
                        result = 2;
                    }
                }
                s.send(0x0E000280, new StubOut().u8(result).i32(me.money));
                return true;
            }
            case 0x0E000600:
            case 0x0E000700: {
                StubWorld.Lot lot = w.lot(readLong(in));
                s.send(0x0E000580, new StubOut().bool(lot != null).i32(lot == null ? 0 : lot.price)
                        .i16(lot == null ? 0 : minutesLeft(lot)));
                return true;
            }
            default:
                return false;
            }
        }
    }

    /** Sends the page of the category moved by step (0: the first page of the category). */
    private static void list(StubSession s, int category, int step) throws IOException {
        StubWorld w = s.world;
        int[] view = w.auctionViews.get(Integer.valueOf(s.role.id));
        if (view == null || view[0] != category) {
            view = new int[] {category, 0};
            w.auctionViews.put(Integer.valueOf(s.role.id), view);
            step = 0;
        }
        List<StubWorld.Lot> shown = new ArrayList<StubWorld.Lot>();
        for (int i = 0; i < w.lots.size(); i++) {
            StubWorld.Lot lot = w.lots.get(i);
            if (category == 17 ? lot.seller == s.role : matches(category, lot.item.price)) {
                shown.add(lot);
            }
        }
        int pages = Math.max(1, (shown.size() + ROWS - 1) / ROWS);
        view[1] = Math.max(0, Math.min(pages - 1, view[1] + step));
        StubOut out = new StubOut().i32(s.role.money).i32(view[1]).i32(pages);
        for (int i = view[1] * ROWS; i < view[1] * ROWS + ROWS; i++) {
            if (i < shown.size()) {
                StubWorld.Lot lot = shown.get(i);
                writeLong(out, lot.id).utf(lot.item.name).u8(lot.item.icon).u8(lot.item.level).u8(lot.item.count)
                        .i32(lot.price).i32(lot.buyout).i16(minutesLeft(lot));
            } else {
                writeLong(out, 0).utf("").u8(0).u8(0).u8(0).i32(0).i32(0).i16(0);
            }
        }
        s.send(0x0E000180, out);
    }

    /** Whether an item of this kind code (the bag record's "price" field) is in the category. */
    static boolean matches(int category, int code) {
        int kind = kind(code);
        if (category == 0) {
            return true;
        }
        if (category >= 1 && category <= 5) {
            return kind == 1;
        }
        if (category >= 6 && category <= 10) {
            return kind == 2;
        }
        if (category == 16) {
            return kind == 3 || kind == 4;
        }
        return category == 15 && (kind == 0 || kind == 5);
    }

    /** The kind of an item code, as the client's bag (ItemSlots) tells them apart. */
    static int kind(int code) {
        if ((code >= 101 && code <= 122) || (code >= 311 && code <= 321)) {
            return 1;
        }
        if (code == 201 || code == 308) {
            return 3;
        }
        if ((code >= 221 && code <= 232) || code == 301 || code == 302 || code == 303 || code == 304
                || code == 307 || code == 310 || code == 324 || code == 325) {
            return 2;
        }
        if (code == 211 || code == 323) {
            return 4;
        }
        return code == 0 ? 0 : 5;
    }

    private static boolean offered(int hours) {
        for (int i = 0; i < HOURS.length; i++) {
            if (HOURS[i] == hours) {
                return true;
            }
        }
        return false;
    }

    private static int lotsOf(StubWorld w, StubWorld.Role role) {
        int n = 0;
        for (int i = 0; i < w.lots.size(); i++) {
            if (w.lots.get(i).seller == role) {
                n++;
            }
        }
        return n;
    }

    private static int minutesLeft(StubWorld.Lot lot) {
        return (int) Math.max(0, (lot.end - System.currentTimeMillis()) / 60000);
    }

    /** Settles the lots whose time is up. */
    static void settle(StubWorld w, long now) {
        List<StubWorld.Lot> ended = new ArrayList<StubWorld.Lot>();
        for (int i = 0; i < w.lots.size(); i++) {
            if (w.lots.get(i).end <= now) {
                ended.add(w.lots.get(i));
            }
        }
        for (int i = 0; i < ended.size(); i++) {
            StubWorld.Lot lot = ended.get(i);
            if (lot.bidder != null) {
                sold(w, lot);
            } else {
                w.lots.remove(lot);
                // "Auction over": nobody bid, the item comes back.
                StubMailModule.system(w, lot.seller, "\u62cd\u5356\u7ed3\u675f", lot.item.name, 0, lot.item);
            }
        }
    }

    /** The lot goes to its highest bidder, the price to the seller, both by mail. */
    private static void sold(StubWorld w, StubWorld.Lot lot) {
        w.lots.remove(lot);
        // "Auction won" / "Item sold"
        StubMailModule.system(w, lot.bidder, "\u7ade\u62cd\u6210\u529f", lot.item.name, 0, lot.item);
        StubMailModule.system(w, lot.seller, "\u7269\u54c1\u552e\u51fa", lot.item.name, lot.price, null);
    }

    private static long readLong(StubIn in) throws IOException {
        long hi = in.i32();
        return (hi << 32) | (in.i32() & 0xFFFFFFFFL);
    }

    private static StubOut writeLong(StubOut out, long v) {
        return out.i32((int) (v >>> 32)).i32((int) v);
    }
}
