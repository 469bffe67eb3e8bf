/**
 * Declares no members of its own, so a subclass gets only what FixedSizeCanvas gives it.
 */
public abstract class AbstractScreenItem extends FixedSizeCanvas {
}
