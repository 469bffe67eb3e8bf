/*
 * Part of the stand-in for the game's server (the real one does not exist): the answers of one
 * message module (the high byte of the message code). A module handles the codes it knows and
 * returns false for the others, which StubSession then answers with an empty reply of the module
 * when the client waits on them.
 */
import java.io.IOException;

public interface StubModule {
    boolean answer(StubSession s, int cmd, StubIn in) throws IOException;
}
