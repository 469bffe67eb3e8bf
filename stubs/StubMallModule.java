/*
 * Part of the stand-in for the game's server (the real one does not exist): module 80, the
 * premium mall paid by SMS (SmsRechargeMenu). Billing answers unpaid: no coins are ever credited.
 *   0x50000400 balance -> 0x50000480 i32 0
 *   0x50000300 buy (i32 item, u8 qty) -> 0x50000380 u8 0 (failed, balance too low), i32 0
 */
import java.io.IOException;

public final class StubMallModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        switch (cmd) {
        case 0x50000400:
            s.send(0x50000480, new StubOut().i32(0));
            return true;
        case 0x50000300:
            s.send(0x50000380, new StubOut().u8(0).i32(0));
            return true;
        default:
            return false;
        }
    }
}
