/*
 * Part of the stand-in for the game's server (the real one does not exist): module 80, the
 * premium mall (SmsRechargeMenu.encodeRequest / onServerData), paid with the role's coins that
 * StubWorld keeps. Nothing here or anywhere in the stand-in credits coins: SMS recharge is billing
 * and answers unpaid.
 *   0x50000400 balance -> 0x50000480 i32 coins
 *   0x50000100 categories -> 0x50000180 u8 n, n x UTF name
 *   0x50000200 items (i32 category index) -> 0x50000280 u8 n, n x (i16 id, u8 icon, UTF name,
 *     u8 type, i16 kind, i32 price in coins); none for an unknown index
 *   0x50000300 buy (i32 item id, u8 quantity) -> 0x50000380 u8 status, i32 coins: 0 failed (price
 *     times quantity above the coins, or no such item), 2 bought (the price is taken, the items
 *     go into the bag), 1 bought with a full bag (the price is taken; the stand-in has no mail to
 *     send the items in)
 */
import java.io.IOException;

public final class StubMallModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        synchronized (w) {
            switch (cmd) {
            case 0x50000400:
                s.send(0x50000480, new StubOut().i32(w.coins(s.role)));
                return true;
            case 0x50000100: {
                StubOut out = new StubOut().u8(w.mallCategories.length);
                for (int i = 0; i < w.mallCategories.length; i++) {
                    out.utf(w.mallCategories[i]);
                }
                s.send(0x50000180, out);
                return true;
            }
            case 0x50000200: {
                int c = in.i32();
                StubWorld.MallItem[] items = c >= 0 && c < w.mallItems.length ? w.mallItems[c] : new StubWorld.MallItem[0];
                StubOut out = new StubOut().u8(items.length);
                for (int i = 0; i < items.length; i++) {
                    StubWorld.Item it = items[i].item;
                    out.i16(it.id).u8(it.icon).utf(it.name).u8(it.type).i16(it.price).i32(items[i].coins);
                }
                s.send(0x50000280, out);
                return true;
            }
            case 0x50000300: {
                StubWorld.MallItem m = w.mallItem(in.i32());
                int quantity = in.u8();
                int coins = w.coins(s.role);
                int status;
                if (m == null || quantity <= 0 || m.coins * quantity > coins) {
                    status = 0;
                } else {
                    coins -= m.coins * quantity;
                    w.setCoins(s.role, coins);
                    StubWorld.Item it = m.item;
                    int slot = StubWorld.put(s.role.bag, new StubWorld.Item(it.id, it.icon, quantity, it.name, it.type,
                            it.price, it.flag, it.level));
                    status = slot < 0 ? 1 : 2;
                }
                s.send(0x50000380, new StubOut().u8(status).i32(coins));
                return true;
            }
            default:
                return false;
            }
        }
    }
}
