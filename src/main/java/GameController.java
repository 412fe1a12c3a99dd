import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game logic: the title screen, the map with the player, its zones and dialogs, and the save
 * record. Stages 0-4 are the title and 5 and up the game.
 */
public class GameController {
    public static int stage;
    public static int headerByte1;
    public static int headerByte2;
    public static String playerName;

    // Texts are resources 28 * language + n; the other ids are fixed. A map is named by the id
    // of its page resource.
    public static final int TEXT_TITLE = 0;
    public static final int TEXT_EXIT = 2;
    public static final int FIRST_MAP = 40;
    public static final int PLAYER_ANIMATION = 50;
    public static final int MUSIC = 124;
    public static final int STAGE_GAME = 5;
    public static final String STORE = "save";

    // The player's body is one 8-pixel cell, and it walks 2 pixels a step.
    public static final int BODY = 8;
    /**
     * 2 pixels in 8.8 fixed point, 512.
     */
    public static final int SPEED = 2 << 8;

    // The requested and the loaded map (-1 when none), and the body's top-left in 8.8 fixed-point
    // pixels; playerX -1 places the player at the map's entry zone.
    public static int mapId;
    public static int loadedMap = -1;
    public static int playerX;
    public static int playerY;
    public static Actor player;
    public static int playerSlot;
    // Steps walked, the number that a message's '~' markers show.
    public static int steps;
    // The message zone the player stands in, so that its text opens once each time it is entered.
    public static int zoneText = -1;
    public static boolean dialogOpen;
    // Set by whatever changes the screen; updateGame reports it.
    public static boolean changed;
    public static char[] titleChars;
    public static int[] titleLines;

    /**
     * Record layout: a format byte (1), headerByte1 (options), headerByte2 (language + 5), the
     * map as a short, the position as two ints and playerName in UTF.
     */
    public static void loadSaveData() {
        headerByte1 = 0;
        // Language 0 by the language + 5 rule.
        headerByte2 = 5;
        playerName = "Player";
        mapId = FIRST_MAP;
        // -1 places the player at FIRST_MAP's entry zone.
        playerX = -1;
        playerY = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The format byte is skipped.
                in.readByte();
                headerByte1 = in.readByte();
                headerByte2 = in.readByte();
                mapId = in.readShort();
                playerX = in.readInt();
                playerY = in.readInt();
                // A short record throws part way. Fields read before then keep their read values,
                // and the rest their defaults.
                playerName = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // An unreadable store leaves the defaults.
        }
    }

    public static void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(headerByte1);
            out.writeByte(headerByte2);
            // Only the low 16 bits are kept and read back signed, so a map id above 32767 comes
            // back negative.
            out.writeShort(mapId);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeUTF(playerName);
            byte[] record = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds record 1 and later saves overwrite it, so the store holds one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing is saved when the store cannot be written.
        }
    }

    public static void startGame() {
        UiRenderer.allocCache(4);
        // Released in exitGame with the same 3.
        playerSlot = UiRenderer.loadCacheEntry(PLAYER_ANIMATION, -1, 3);
        player = new Actor();
        player.data = (byte[]) UiRenderer.cacheValues[playerSlot];
        player.selectAnimation(0);
        // The sprite is centred on the body, so mirroring leaves it in place.
        player.originX = BODY >> 1;
        player.renderFlags |= 4;

        UiRenderer.loadTextResource(TEXT_TITLE);
        titleChars = UiRenderer.textChars;
        titleLines = UiRenderer.lineOffsets;
        stage = 0;
        changed = true;
        // updateGame acts on the request on a later step through its 0x40000 check.
        AppHost.requestPlay(true);
    }

    /**
     * One step of the game. Returns true when there is nothing to paint.
     */
    public static boolean updateGame() {
        int key = 0;
        if (UiRenderer.keyChanged) {
            // The key is consumed here, so a press acts once. Walking reads keyState instead.
            UiRenderer.keyChanged = false;
            key = UiRenderer.lastKey;
        }
        if ((AppHost.stateFlags & 0x40000) != 0) {
            // Cleared before playing, so a failing player is not retried every step.
            AppHost.stateFlags &= ~0x40000;
            BitStream.playMusic(MUSIC);
        }

        boolean paint = changed || key != 0 || (AppHost.stateFlags & 0x400000) != 0;
        // Reading and then clearing changed makes each change paint once.
        changed = false;
        if (stage < STAGE_GAME) {
            // Select requests the saved map, which loadRequestedMap loads later in this step.
            if (key == Canvas.FIRE) {
                stage = STAGE_GAME;
            }
            return !paint;
        }
        if (loadedMap == -1) {
            // No map yet: paint anyway and wait for loadRequestedMap.
            return false;
        }
        if (dialogOpen) {
            updateDialog(key);
            return false;
        }
        // mapKey passes KEY_NUM0 through as '0'.
        if (key == '0') {
            openDialog(TEXT_EXIT);
            return false;
        }
        // movePlayer comes first so that it runs even when paint is already true.
        return !(movePlayer() || paint);
    }

    /**
     * Moves the player by the held direction keys, one axis at a time so that a wall on one axis
     * still lets it slide along the other. Returns true when it moved or turned.
     */
    private static boolean movePlayer() {
        int keys = UiRenderer.keyState;
        // Bits 16 right, 8 left, 4 down, 2 up. Opposite keys held together cancel out.
        int dx = ((keys & 16) != 0 ? SPEED : 0) - ((keys & 8) != 0 ? SPEED : 0);
        int dy = ((keys & 4) != 0 ? SPEED : 0) - ((keys & 2) != 0 ? SPEED : 0);

        // 2 is the mirror flag. Standing or moving only vertically keeps the current facing.
        int mirror = dx < 0 ? 2 : dx > 0 ? 0 : player.mirror;
        boolean turned = mirror != player.mirror;
        if (turned) {
            player.setFlip((byte) player.mode, (byte) mirror);
        }

        boolean moved = false;
        // y is tested from the position after the x move.
        if (dx != 0 && !isWall(playerX + dx, playerY)) {
            playerX += dx;
            moved = true;
        }
        if (dy != 0 && !isWall(playerX, playerY + dy)) {
            playerY += dy;
            moved = true;
        }
        if (!moved) {
            // Standing holds the animation on its frame.
            player.renderFlags |= 4;
            return turned;
        }

        Actor.clearMarked(player);
        steps++;
        checkZones();
        return true;
    }

    /**
     * True when a corner of the body at x, y lies off the map or on a wall cell of the collision
     * map: bit 0 is set outside the floor zones and on type-0x2000 zones.
     */
    private static boolean isWall(int x, int y) {
        // Pages take 26 ints: columns at +1, rows at +2, and cell width and height at +6 and +7.
        int base = UiRenderer.viewPage * 26;
        int columns = UiRenderer.pageData[base + 1];
        for (int corner = 0; corner < 4; corner++) {
            // Corners are offset 0 or 7 pixels. Corner 3 of a body at 16, 16 is 23, 23.
            int px = (x >> 8) + (corner & 1) * (BODY - 1);
            int py = (y >> 8) + (corner >> 1) * (BODY - 1);
            int cellX = px / UiRenderer.pageData[base + 6];
            int cellY = py / UiRenderer.pageData[base + 7];
            // px < 0 is tested because -1 / 8 rounds to 0 and would pass as cell 0.
            if (px < 0 || py < 0 || cellX >= columns || cellY >= UiRenderer.pageData[base + 2]) {
                return true;
            }
            if ((UiRenderer.collisionMap[cellY * columns + cellX] & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A warp zone's id names the map it leads to, where the player starts at the entry zone. A
     * message zone's id is the number of its text.
     */
    private static void checkZones() {
        // 7 pixels in 8.8, so the box spans the body's 8 pixels inclusive.
        int size = (BODY - 1) << 8;
        UiRenderer.countRegions(playerX, playerY, playerX + size, playerY + size, true);
        if (UiRenderer.warpZone != -1) {
            mapId = UiRenderer.warpZone & 0xFFFF;
            // -1 places the player at the new map's entry zone when it loads.
            playerX = -1;
            return;
        }
        int text = UiRenderer.messageZone;
        if (text != -1 && text != zoneText) {
            openDialog(text);
        }
        // Kept even when -1, so leaving the zone lets its text open again on return.
        zoneText = text;
    }

    private static void openDialog(int text) {
        // The text wraps 16 pixels narrower than the box, as on the title.
        UiRenderer.initMenu(text, -1, 0, UiRenderer.boxWidth - 16, 0, 0, 0);
        dialogOpen = true;
        // Flag 4 holds the player's frame while the dialog is open.
        player.renderFlags |= 4;
    }

    private static void updateDialog(int key) {
        if (key != 0) {
            UiRenderer.updateCursor(key);
        }
        if (UiRenderer.menuState == 33) {
            answerQuestion();
        }
        if (UiRenderer.updateMenu()) {
            dialogOpen = false;
            return;
        }
        if (UiRenderer.menuState == 31) {
            // The text is loaded: its '~' markers take the steps walked, and the box shows.
            UiRenderer.replaceMarkers(0, 0, steps, null, 0, 0);
            UiRenderer.menuState = 32;
        }
    }

    /**
     * The exit question: page 1 asks whether to leave, page 2 whether to open the link on the
     * way out. Option 0, the left one, is yes.
     */
    private static void answerQuestion() {
        int page = (UiRenderer.cursorValue >> 8) & 255;
        // The page is bits 8-15 and the option bits 16-23, so 0x10100 is page 1, option 1 (no).
        boolean yes = ((UiRenderer.cursorValue >> 16) & 255) == 0;
        if (page == 1 && yes) {
            UiRenderer.pendingAction = 2;
            return;
        }
        if (page == 2) {
            // Page 2 sets 256 on either answer, and yes adds 0x1000000.
            AppHost.stateFlags |= yes ? 0x1000100 : 256;
        }
        UiRenderer.pendingAction = 1;
    }

    /**
     * Loads the requested map when it is not the loaded one. Returns true when it loaded.
     */
    public static boolean loadRequestedMap() {
        if (stage < STAGE_GAME || mapId == loadedMap) {
            return false;
        }
        // The old pages go before the new map opens, so two maps are never held at once.
        UiRenderer.releasePages();
        UiRenderer.openPage(mapId, 0, 0, 0, null);
        int page = UiRenderer.viewPage;
        // Built before the entry search and before any isWall on this map.
        UiRenderer.buildCollisionMap(page);
        if (playerX < 0) {
            // The << 8 turns pageData +4 and +5 into 8.8, so the whole map is searched for the
            // entry zone.
            UiRenderer.countRegions(0, 0, UiRenderer.pageData[page * 26 + 4] << 8, UiRenderer.pageData[page * 26 + 5] << 8, true);
            // The zone index is entryZone's high half, and each region takes 5 ints. Index 3
            // starts at 15, with x at 16 and y at 17.
            int region = (UiRenderer.entryZone >> 16) * 5;
            playerX = UiRenderer.regionData[region + 1] << 8;
            playerY = UiRenderer.regionData[region + 2] << 8;
        }
        loadedMap = mapId;
        changed = true;
        return true;
    }

    /**
     * Releases the pages; the map stays requested, so it loads again on the next step.
     */
    public static void unloadMap() {
        UiRenderer.releasePages();
        loadedMap = -1;
    }

    public static void drawFrame(Graphics g) {
        int width = UiRenderer.boxWidth;
        int height = UiRenderer.boxHeight;
        if (stage < STAGE_GAME) {
            UiRenderer.fillGradient(g, 0, 0, width, height, 0x000040, 0x4060C0, 16);
            UiRenderer.setText(titleChars, titleLines);
            // Each line is wrapped to the box less 16 pixels and centred (align 11).
            UiRenderer.drawWrapped(g, 0, width >> 1, height / 3, 11, width - 16, 0, 0);
            return;
        }

        if (loadedMap != -1) {
            int page = UiRenderer.viewPage;
            UiRenderer.drawEdges(g, 0x303050);
            g.setColor(0);
            g.fillRect(UiRenderer.boxX + UiRenderer.scrollLeft, UiRenderer.boxY + UiRenderer.scrollTop, UiRenderer.viewWidth, UiRenderer.viewHeight);
            // The view is centred on the body and stops at the map's edges.
            UiRenderer.movePage(page, (playerX >> 8) + (BODY >> 1), (playerY >> 8) + (BODY >> 1), false, true);
            UiRenderer.drawPage(page, g, 0, 0, false);

            UiRenderer.viewOffsetX = UiRenderer.screenX(page, 0) >> 8;
            UiRenderer.viewOffsetY = UiRenderer.screenY(page, 0);
            // The body's 8.8 position; originX centres the sprite on it.
            player.baseX = playerX;
            player.baseY = playerY;
            player.render(g);
        }
        if (dialogOpen) {
            int x = (width - UiRenderer.menuWidth) >> 1;
            UiRenderer.drawMenuFrame(g, 0, x, height - UiRenderer.menuHeight - 4, x, 0x000060);
        }
    }

    public static void exitGame() {
        UiRenderer.releaseCacheEntry(playerSlot, 3);
        UiRenderer.clearCache();
        UiRenderer.releaseText();
        player.release();
    }

    /**
     * Opens the link, the Link-URL property of the JAD or manifest followed by the name.
     */
    public static void launchUrl(MIDlet app, String name) {
        String base = app.getAppProperty("Link-URL");
        if (base == null) {
            return;
        }
        try {
            // The name is appended as it is.
            app.platformRequest(base + name);
        } catch (ConnectionNotFoundException e) {
            // The device cannot open links; the game ends all the same.
        }
    }
}
