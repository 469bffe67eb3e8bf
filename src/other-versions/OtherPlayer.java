//基本信息被放在父类
public class OtherPlayer extends Actor {

    public OtherPlayer() {
        // Tags this actor as another player; readFrom fills in the rest.
        actorType = 1;
    }

    public void readFrom(ByteStream is) {
        // Reads fields in the order the stream holds them: id, map position, profession, level,
        // facing, flags, name, experience, max HP, max MP and MP. HP is not read and starts full.
        animTick = 0;
        id = is.readInt();
        mapX = is.readInt();
        mapY = is.readInt();
        profession = is.readByte();
        baseProfession = profession;
        // Stats depend only on profession, so this can run before level is read.
        this.loadStatsForLevel();
        level = is.readByte();
        byte newFacing = is.readByte();
        facing = newFacing;
        // A currentFacing of -1 means no facing was set yet; only then is the new facing applied
        // at once, later reads just store it.
        if (currentFacing == -1) {
            setFacing(newFacing);
        }
        flags = is.readByte();
        name = is.readUTF2();
        experience = is.readInt();
        maxHp = is.readInt();
        hp = maxHp;
        maxMp = is.readInt();
        mp = is.readInt();
        // Tile coordinates are derived from the map position, with mapY passed first to both
        // conversions.
        tileY = MapScreen.screenToTileY(mapY, mapX);
        tileX = MapScreen.screenToTileX(mapY, mapX);
        this.setMode((byte) 2);
        this.setTile(this.tileX, this.tileY);
        MapScreen.markTile(tileY, tileX);
        this.setAnimation((byte) 0);
        this.initEditorRes2(this.profession);
        // Professions 0 to 3 are tier 1, all higher ones tier 2.
        if (this.profession <= 3) {
            this.tier = 1;
        } else {
            this.tier = 2;
        }

    }

    public final void loadStatsForLevel() {
        // An out-of-range profession keeps the previous attack, defense and speed.
        if (profession < 0 || profession >= Config.professionStats.length) {
            return;
        }
        attack = Config.professionStats[profession][0];
        defense = Config.professionStats[profession][1];
        speed = Config.professionStats[profession][2];
    }

    public void update() {
        // Walks only while action is 1, then advances the animation and marks the current tile
        // again each frame so the map follows the player.
        super.update();
        switch (this.action) {
            case 1:
                this.updateMovement();
                break;
            default:
                break;
        }
        this.updateAnimation();
        MapScreen.markTile(this.tileY, this.tileX);
    }

    public final void initEditorRes2(int profession) {
        // Professions 0 to 7 each get their own head, body, move, stand and attack resources and
        // share the hit and die ones; any other value prints an error and keeps the previous
        // resources.
        switch (profession) {
            case 0:
                this.headRes = Actor.headRes0;
                this.bodyRes = Actor.bodyRes0;
                this.moveRes = Actor.moveRes0;
                this.standRes = Actor.standRes0;
                this.attackRes = Actor.attackRes0;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 1:
                this.headRes = Actor.headRes1;
                this.bodyRes = Actor.bodyRes1;
                this.moveRes = Actor.moveRes1;
                this.standRes = Actor.standRes1;
                this.attackRes = Actor.attackRes1;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 2:
                this.headRes = Actor.headRes2;
                this.bodyRes = Actor.bodyRes2;
                this.moveRes = Actor.moveRes2;
                this.standRes = Actor.standRes2;
                this.attackRes = Actor.attackRes2;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 3:
                this.headRes = Actor.headRes3;
                this.bodyRes = Actor.bodyRes3;
                this.moveRes = Actor.moveRes3;
                this.standRes = Actor.standRes3;
                this.attackRes = Actor.attackRes3;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 4:
                this.headRes = Actor.headRes4;
                this.bodyRes = Actor.bodyRes4;
                this.moveRes = Actor.moveRes4;
                this.standRes = Actor.standRes4;
                this.attackRes = Actor.attackRes4;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 5:
                this.headRes = Actor.headRes5;
                this.bodyRes = Actor.bodyRes5;
                this.moveRes = Actor.moveRes5;
                this.standRes = Actor.standRes5;
                this.attackRes = Actor.attackRes5;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 6:
                this.headRes = Actor.headRes6;
                this.bodyRes = Actor.bodyRes6;
                this.moveRes = Actor.moveRes6;
                this.standRes = Actor.standRes6;
                this.attackRes = Actor.attackRes6;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            case 7:
                this.headRes = Actor.headRes7;
                this.bodyRes = Actor.bodyRes7;
                this.moveRes = Actor.moveRes7;
                this.standRes = Actor.standRes7;
                this.attackRes = Actor.attackRes7;
                this.hitRes = Actor.sharedHitRes;
                this.dieRes = Actor.sharedDieRes;
                break;
            default:
                System.out.println("Error!! OtherPlayer:initEditorRes()");
        }
    }
}
