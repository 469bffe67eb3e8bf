/**
 * An actor of type 2 that is built from a network record and then advanced each frame. loadState
 * reads identity, position, health, level and team in a fixed stream order, derives the tile from
 * the pixel position, marks that tile on the map, and sets stage 0 and phase 2. update runs the
 * base update, steps movement when action is 1, advances the animation frame and marks the current
 * tile again.
 */
public final class BattleScreen extends Actor {
	public BattleScreen() {
		super.actorType = (byte)2;
	}

	public final void loadState(ByteStream stream) {
		super.tick = 0;
		super.id = stream.readInt();
		super.pixelX = stream.readInt();
		super.pixelY = stream.readInt();
		super.race = stream.readByte();
		super.job = stream.readByte();
		super.name = stream.readUTF2();
		super.maxHealth = stream.readInt();
		super.health = stream.readInt();
		// shownHealth starts equal to the received health value.
		shownHealth = super.health;
		super.level = stream.readByte();
		super.maxEnergy = 100;
		super.energy = 100;
		super.team = stream.readByte();
		// Row and column both come from the same pixel pair, passed as (y, x); setTile and
		// markTile both use these results.
		super.tileRow = MapScreen.screenToTileY(super.pixelY, super.pixelX);
		super.tileCol = MapScreen.screenToTileX(super.pixelY, super.pixelX);
		super.setTile(super.tileCol, super.tileRow);
		MapScreen.markTile(super.tileRow, super.tileCol);
		super.setStage((byte)0);
		super.initFrames();
		super.setPhase((byte)2);
	}

	public final void setStage(byte status) {
		super.setStage(status);
	}

	public final void setPhase(byte state) {
		super.setPhase(state);
	}

	public final void update() {
		super.update();
		switch (super.action) {
			default:
				break;
			case 1:
				super.moveStep();
				break;
		}
		super.updateFrame();
		MapScreen.markTile(super.tileRow, super.tileCol);
	}
}
