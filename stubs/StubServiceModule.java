/*
 * Part of the stand-in for the game's server (the real one does not exist): module 112, prize
 * redemption and the activities of the service screen (ServiceScreen.encodeState /
 * handleResponse), checked against StubWorld's prize codes.
 *   0x70000100 redeem (UTF account, UTF password) -> 0x70000180 u8 result: 4 both empty (no
 *     activity running for a plain confirmation), 2 no such code or a wrong password, 3 the code
 *     was used before, 5 redeemed (the code is used up and the role gets PRIZE_MONEY)
 */
import java.io.IOException;

public final class StubServiceModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (cmd != 0x70000100 || s.role == null) {
            return false;
        }
        String account = in.utf().trim();
        String password = in.utf().trim();
        StubWorld w = s.world;
        int result;
        synchronized (w) {
            if (account.length() == 0 && password.length() == 0) {
                result = 4;
            } else if (!password.equals(w.prizeCodes.get(account))) {
                result = 2;
            } else if (!w.prizesTaken.add(account)) {
                result = 3;
            } else {
                s.role.money += StubWorld.PRIZE_MONEY;
                result = 5;
            }
        }
        s.send(0x70000180, new StubOut().u8(result));
        return true;
    }
}
