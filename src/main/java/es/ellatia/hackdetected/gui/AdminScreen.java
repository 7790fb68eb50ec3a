/*
 * A screen that lists players reported by the server, each with a trust level and a mod list. It
 * lets an admin filter that list and send scan, kick, ban, whitelist and blacklist requests back
 * over NetworkHandler.CHANNEL. Player data sits in static fields: receivePlayerData replaces the
 * cache and, if an AdminScreen is current, refreshes its selection through applyFilters. Each
 * change of query, level filter, data or selection reruns applyFilters, which rebuilds
 * filteredPlayers and filteredMods and reclamps both scroll offsets through m_6050_. The
 * per-player and per-mod action buttons are painted directly rather than added as widgets, so
 * their hit boxes in m_6375_ and m_6050_ must stay in step with renderPlayerDetail.
 */
package es.ellatia.hackdetected.gui;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.detection.TrustClassifier;
import es.ellatia.hackdetected.network.AdminScreenPackets;
import es.ellatia.hackdetected.network.NetworkHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI de administración: lista de jugadores y sus mods con nivel de confianza.
 *
 * Filtros: por nivel de confianza (botones ALL/L1-L5), búsqueda libre.
 * Panel derecho: acciones Scan/Kick/Ban y whitelist/blacklist por mod.
 * Leyenda: explica el sistema de niveles de confianza.
 */
public class AdminScreen extends Screen {

    // ── Estado ────────────────────────────────────────────────────────────
    private static List<AdminScreenPackets.PlayerListResponsePacket.PlayerSummary> cachedPlayerData = new ArrayList<>();
    /**
     * cachedPlayerData and dataRequested are static, so they outlive any one AdminScreen;
     * receivePlayerData replaces the list wholesale and sets dataRequested, which stops the list
     * request made when widgets are built, while open() clears it so each open asks the server
     * again.
     */
    private static boolean dataRequested = false;

    /**
     * Holds the summary object shown in the right panel; it may be absent from filteredPlayers
     * when the filters hide it, and onDataReceived swaps it for the fresh object with the same
     * uuid.
     */
    private AdminScreenPackets.PlayerListResponsePacket.PlayerSummary selectedPlayer = null;
    /**
     * Each offset is the index of the first visible row in filteredPlayers or filteredMods,
     * clamped in m_6050_ to the range 0 to size minus visible rows.
     */
    private int scrollOffsetPlayers = 0;
    private int scrollOffsetMods = 0;
    private int activeFilterLevel = 0; // 0 = todos, 1-5 = un nivel
    /**
     * Stored lower-cased with Locale.ROOT by the search box responder, so the filters can use
     * plain contains on lower-cased names; an empty string turns the text filter off.
     */
    private String searchQuery = "";
    /**
     * While true, the bottom LEGEND_HEIGHT pixels go to the legend and contentBottom shrinks,
     * which changes how many rows fit in both lists.
     */
    private boolean showLevelGuide = false;

    /**
     * Derived views rebuilt by applyFilters; rendering and click hit-testing both index into them,
     * so a stale list would map clicks to the wrong entries.
     */
    private List<AdminScreenPackets.PlayerListResponsePacket.PlayerSummary> filteredPlayers = new ArrayList<>();
    private List<AdminScreenPackets.PlayerListResponsePacket.ModSummary> filteredMods = new ArrayList<>();

    // ── Layout ────────────────────────────────────────────────────────────
    private static final int HEADER_HEIGHT = 50;
    /**
     * With a 50-pixel header the content panels start at y 54 (header plus a 4-pixel gap);
     * LEGEND_HEIGHT is reserved at the bottom only while the guide is shown, otherwise the margin
     * is 4 pixels.
     */
    private static final int LEGEND_HEIGHT = 64;
    private static final int ENTRY_HEIGHT  = 16;
    private static final int MOD_ENTRY_HEIGHT = 20; // más alto para mods (dos líneas)

    /**
     * Colours are ARGB: the top byte is alpha, so the 0xEE, 0xCC and 0xDD backgrounds are partly
     * transparent while the 0xFF values are opaque.
     */
    private static final int COLOR_BG_DARK    = 0xEE101018;
    private static final int COLOR_BG_PANEL   = 0xCC141422;
    private static final int COLOR_BG_HEADER  = 0xDD0A0A14;
    private static final int COLOR_BORDER     = 0xFF2A2A3A;
    private static final int COLOR_ACCENT     = 0xFFD4A017;
    private static final int COLOR_TEXT       = 0xFFEEEEEE;
    private static final int COLOR_TEXT_DIM   = 0xFF888899;
    private static final int COLOR_TEXT_DARK  = 0xFF555566;

    /**
     * Recreated each time widgets are built; its responder is what writes searchQuery.
     */
    private EditBox searchBox;

    public AdminScreen() {
        super(Component.m_237113_("[INDL-HACK] Admin Panel"));
    }

    /**
     * Clears dataRequested before showing a new instance, so its widget setup sends a fresh
     * PlayerListRequestPacket instead of relying only on the cached list.
     */
    public static void open() {
        dataRequested = false;
        Minecraft.m_91087_().m_91152_(new AdminScreen());
    }

    /**
     * Copies the incoming list into a new ArrayList and marks data as received. Only if the screen
     * in f_91080_ is an AdminScreen does that instance refresh; otherwise the data waits in the
     * static cache for the next screen that builds its widgets.
     */
    public static void receivePlayerData(List<AdminScreenPackets.PlayerListResponsePacket.PlayerSummary> players) {
        cachedPlayerData = new ArrayList<>(players);
        dataRequested = true;
        HackDetectedMod.LOGGER.debug("[INDL-HACK] Admin GUI received {} players", players.size());
        // Si la GUI está abierta, actualizar
        Screen current = Minecraft.m_91087_().f_91080_;
        if (current instanceof AdminScreen adminScreen) {
            adminScreen.onDataReceived();
        }
    }

    /**
     * Builds the search box, six level-filter buttons and three header buttons, first requesting
     * the player list unless a response already arrived. It ends with applyFilters so the lists
     * match the current query and level. Widget positions derive from f_96543_, so the layout
     * follows the screen width each time this runs.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!dataRequested) {
            NetworkHandler.CHANNEL.sendToServer(new AdminScreenPackets.PlayerListRequestPacket());
        }

        int headerY = 6;

        // ── Campo de búsqueda ────────────────────────────────────────────
        searchBox = new EditBox(
            f_96547_, 8, 32, f_96543_ / 3 - 16, 14,
            Component.m_237113_("Buscar...")
        );
        // Input is capped at 50 characters. A box rebuilt on resize keeps the query that filters.
        searchBox.m_94199_(50);
        searchBox.m_94144_(searchQuery);
        searchBox.m_257771_(Component.m_237113_("§7🔍 Buscar mod o jugador..."));
        searchBox.m_94151_(text -> {
            searchQuery = text.toLowerCase(Locale.ROOT);
            applyFilters();
        });
        m_142416_(searchBox);

        // ── Botones de filtro por nivel ───────────────────────────────────
        int filterX = f_96543_ / 3 + 8;
        // Filter buttons start just right of the left panel at width/3 + 8 and sit 30 pixels apart
        // (28 wide plus a 2-pixel gap); at width 480 that puts ALL at x 168 and L5 at x 318.
        int filterBtnW = 28;
        String[] labels = {"ALL", "L1", "L2", "L3", "L4", "L5"};
        // labels and levels are parallel arrays; level 0 means no level filter, and each lambda
        // captures its own final copy of the level.
        int[] levels    = {  0,    1,    2,    3,    4,    5};

        for (int i = 0; i < labels.length; i++) {
            final int level = levels[i];
            m_142416_(Button.m_253074_(
                Component.m_237113_(labels[i]),
                btn -> {
                    activeFilterLevel = level;
                    applyFilters();
                }
            ).m_252987_(filterX + i * (filterBtnW + 2), 32, filterBtnW, 14).m_253136_());
        }

        // ── Botones de acción (panel derecho superior) ────────────────────
        int btnW = 76;
        // The three header buttons stack 6 pixels from the right edge at y 6, 22 and 38, inside
        // the 50-pixel header. The refresh button sends a request without touching dataRequested;
        // its reply comes back through receivePlayerData.
        int btnX = f_96543_ - btnW - 6;
        m_142416_(Button.m_253074_(
            Component.m_237113_("⟳ Actualizar"),
            btn -> NetworkHandler.CHANNEL.sendToServer(new AdminScreenPackets.PlayerListRequestPacket())
        ).m_252987_(btnX, headerY, btnW, 14).m_253136_());

        m_142416_(Button.m_253074_(
            Component.m_237113_("📖 Guía"),
            btn -> showLevelGuide = !showLevelGuide
        ).m_252987_(btnX, headerY + 16, btnW, 14).m_253136_());

        m_142416_(Button.m_253074_(
            Component.m_237113_("✕ Cerrar"),
            btn -> m_7379_()
        ).m_252987_(btnX, headerY + 32, btnW, 14).m_253136_());

        // Runs after the widgets exist, so a rebuilt screen shows lists filtered by the kept query
        // and level.
        applyFilters();
    }

    /**
     * Rebinds selectedPlayer by uuid to the matching object in the new cache, so the detail panel
     * shows fresh mods and strikes; if no entry has that uuid the selection is dropped. Both paths
     * end in applyFilters, which rebuilds filteredMods from the current selection.
     */
    private void onDataReceived() {
        // Si había un jugador seleccionado, actualizarlo con datos frescos
        if (selectedPlayer != null) {
            for (AdminScreenPackets.PlayerListResponsePacket.PlayerSummary p : cachedPlayerData) {
                if (p.uuid.equals(selectedPlayer.uuid)) {
                    selectedPlayer = p;
                    applyFilters();
                    return;
                }
            }
            selectedPlayer = null; // jugador ya no está en la lista
        }
        applyFilters();
    }

    /**
     * A player passes when the query, if any, is contained in its name or in some mod's name or
     * file name. When a level filter is set, its overall level or any mod's risk level must also
     * equal it: with filter L4, a player at overall L3 with one L4 mod stays listed. The selected
     * player's mods are then filtered by the same query, also checked against modId, and by exact
     * risk level; with no selection filteredMods is emptied.
     */
    private void applyFilters() {
        filteredPlayers = cachedPlayerData.stream()
            .filter(p -> {
                // Filtro de búsqueda
                if (!searchQuery.isEmpty()) {
                    boolean matchPlayer = p.name.toLowerCase(Locale.ROOT).contains(searchQuery);
                    // A null mod name or file name counts as no match rather than throwing.
                    boolean matchMod = p.mods.stream().anyMatch(m ->
                        (m.modName != null && m.modName.toLowerCase(Locale.ROOT).contains(searchQuery)) ||
                        (m.fileName != null && m.fileName.toLowerCase(Locale.ROOT).contains(searchQuery))
                    );
                    if (!matchPlayer && !matchMod) return false;
                }
                // Filtro de nivel
                if (activeFilterLevel > 0) {
                    return p.overallLevel == activeFilterLevel ||
                           p.mods.stream().anyMatch(m -> m.riskLevel == activeFilterLevel);
                }
                return true;
            })
            .collect(Collectors.toList());

        // Aplicar filtro a mods del jugador seleccionado
        if (selectedPlayer != null) {
            // Mods are filtered whether or not selectedPlayer itself passed the player filter, so
            // the detail panel can stay open for a player no longer listed.
            filteredMods = selectedPlayer.mods.stream()
                .filter(m -> {
                    if (!searchQuery.isEmpty()) {
                        boolean match = (m.modName  != null && m.modName.toLowerCase(Locale.ROOT).contains(searchQuery)) ||
                                       (m.fileName != null && m.fileName.toLowerCase(Locale.ROOT).contains(searchQuery)) ||
                                       (m.modId    != null && m.modId.toLowerCase(Locale.ROOT).contains(searchQuery));
                        if (!match) return false;
                    }
                    if (activeFilterLevel > 0) {
                        return m.riskLevel == activeFilterLevel;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        } else {
            filteredMods = new ArrayList<>();
        }

        // Reset scroll si la lista se redujo: a wheel step of 0 applies m_6050_'s clamp to each list
        m_6050_(0, 0, 0);
        // mouseX 0 lies in the player panel and f_96543_ lies right of it, so the two calls hit
        // the player branch and then the mod branch; for example 3 remaining players with offset
        // 20 and 13 visible rows reset to offset 0.
        m_6050_(f_96543_, 0, 0);
    }

    // ── Rendering ─────────────────────────────────────────────────────────
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Paints back to front: dark backdrop, header, player list, detail panel, optional legend,
        // then super.m_88315_ last, so whatever it draws lands after the panels. The layout values
        // computed here are recomputed the same way in m_6375_ and m_6050_; changing one copy
        // without the others misaligns clicks.
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, COLOR_BG_DARK);

        int panelWidth = f_96543_ / 3;
        int rightPanelX = panelWidth + 4;
        int rightPanelWidth = f_96543_ - panelWidth - 8;
        int contentTop = HEADER_HEIGHT + 4;
        // For example height 300 gives contentBottom 236 with the guide open or 296 without, and
        // with contentTop 54 a contentHeight of 182 or 242.
        int contentBottom = f_96544_ - (showLevelGuide ? LEGEND_HEIGHT : 4);
        int contentHeight = contentBottom - contentTop;

        // ── Header ────────────────────────────────────────────────────────
        g.m_280509_(0, 0, f_96543_, HEADER_HEIGHT, COLOR_BG_HEADER);
        drawHLine(g, 0, f_96543_, HEADER_HEIGHT - 1, COLOR_ACCENT);
        g.m_280488_(f_96547_, "§6§l⚙ [INDL] HACK DETECTED", 8, 6, COLOR_ACCENT);
        g.m_280488_(f_96547_, "§7Admin Panel §8v1.1.0", 8, 18, COLOR_TEXT_DIM);

        // Contador y filtro activo
        String info = "§7" + cachedPlayerData.size() + " jugadores";
        // The count shows the unfiltered cache size, while the panel title below shows how many
        // players survived the filters.
        if (activeFilterLevel > 0) info += " §8| §7Filtro: " + getLevelBadge(activeFilterLevel);
        g.m_280488_(f_96547_, info, f_96543_ / 3 + 8, 6, COLOR_TEXT_DIM);

        // ── Panel izquierdo: lista de jugadores ───────────────────────────
        g.m_280509_(4, contentTop, panelWidth - 2, contentBottom, COLOR_BG_PANEL);
        drawBorder(g, 4, contentTop, panelWidth - 2, contentBottom, COLOR_BORDER);
        g.m_280488_(f_96547_, "§e JUGADORES §8(" + filteredPlayers.size() + ")", 8, contentTop + 4, COLOR_TEXT);

        int listY = contentTop + 18;
        // Rows start 18 pixels below the panel top and 4 more pixels are kept as a bottom margin,
        // hence contentHeight - 22; with contentHeight 242 that is 220 / 16 = 13 rows, and integer
        // division drops the partial row.
        int visiblePlayers = (contentHeight - 22) / ENTRY_HEIGHT;

        // Draws only the window from scrollOffsetPlayers through visiblePlayers rows, stopping
        // early at the end of the list.
        for (int i = scrollOffsetPlayers; i < filteredPlayers.size() && i < scrollOffsetPlayers + visiblePlayers; i++) {
            AdminScreenPackets.PlayerListResponsePacket.PlayerSummary player = filteredPlayers.get(i);
            boolean isSelected = selectedPlayer != null && selectedPlayer.uuid.equals(player.uuid);
            boolean isHovered  = mouseY >= listY && mouseY < listY + ENTRY_HEIGHT
                              && mouseX >= 4 && mouseX < panelWidth - 2;

            // Selection wins over hover; both tints have low alpha, so the panel background still
            // shows through.
            int bgColor = isSelected ? 0x44D4A017 : isHovered ? 0x22FFFFFF : 0x00000000;
            g.m_280509_(5, listY, panelWidth - 3, listY + ENTRY_HEIGHT - 1, bgColor);

            // Barra de color lateral según nivel
            int levelColor = getLevelColorInt(player.overallLevel);
            // getLevelColorInt returns plain RGB, so OR-ing 0xFF000000 makes the 3-pixel level bar
            // opaque.
            g.m_280509_(5, listY, 8, listY + ENTRY_HEIGHT - 1, levelColor | 0xFF000000);

            // Badge + nombre
            String badge = getLevelBadge(player.overallLevel);
            g.m_280488_(f_96547_, badge + " " + player.name, 11, listY + 4, COLOR_TEXT);

            // Conteo de mods + strikes a la derecha
            String rightInfo = "§8[" + player.modCount + "]";
            if (player.strikeCount > 0) rightInfo = "§c⚡" + player.strikeCount + " " + rightInfo;
            // Width is measured with the § colour codes stripped, since they are not drawn: "§c⚡3
            // §8[12]" is measured as "⚡3 [12]". The text then ends 10 pixels left of panelWidth.
            int rightW = f_96547_.m_92895_(rightInfo.replaceAll("§.", ""));
            g.m_280488_(f_96547_, rightInfo, panelWidth - rightW - 10, listY + 4, COLOR_TEXT_DIM);

            listY += ENTRY_HEIGHT;
        }

        // Scrollbar players
        if (filteredPlayers.size() > visiblePlayers) {
            // The bar sits 6 pixels in from the panel width and spans the same row area as the
            // list.
            drawScrollbar(g, panelWidth - 6, contentTop + 18, 3, contentHeight - 22,
                scrollOffsetPlayers, filteredPlayers.size(), visiblePlayers);
        }

        // ── Panel derecho: detalle del jugador ────────────────────────────
        g.m_280509_(rightPanelX, contentTop, f_96543_ - 4, contentBottom, COLOR_BG_PANEL);
        drawBorder(g, rightPanelX, contentTop, f_96543_ - 4, contentBottom, COLOR_BORDER);

        if (selectedPlayer == null) {
            g.m_280137_(f_96547_, "§7Selecciona un jugador para inspeccionar",
                rightPanelX + rightPanelWidth / 2,
                contentTop + contentHeight / 2 - 10, COLOR_TEXT_DIM);
            g.m_280137_(f_96547_, "§8← Haz clic en un jugador de la lista",
                rightPanelX + rightPanelWidth / 2,
                contentTop + contentHeight / 2 + 4, COLOR_TEXT_DARK);
        } else {
            renderPlayerDetail(g, rightPanelX, rightPanelWidth, contentTop, contentHeight, mouseX, mouseY);
        }

        // ── Leyenda de niveles ────────────────────────────────────────────
        if (showLevelGuide) {
            renderLevelGuide(g);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the selected player's header, strike line, Scan/Kick/Ban buttons and the windowed mod
     * list, moving y down the panel as it goes. Each y step (4, 12, 12, 10 when there are strikes,
     * 2, then button height 12 plus 6, 4 and 14) is repeated as constants in m_6375_ and m_6050_.
     * With contentTop 54 and no strikes, the buttons sit at y 84 and the mod list starts at y 120.
     */
    private void renderPlayerDetail(GuiGraphics g, int x, int w, int top, int h, int mouseX, int mouseY) {
        int y = top + 4;

        // ── Header del jugador ────────────────────────────────────────────
        int levelColor = getLevelColorInt(selectedPlayer.overallLevel);
        String badge = getLevelBadge(selectedPlayer.overallLevel);
        String levelName = TrustClassifier.getLevelName(selectedPlayer.overallLevel);
        g.m_280488_(f_96547_, "§f§l" + selectedPlayer.name, x + 6, y, COLOR_TEXT);
        y += 12;
        // Shows filtered mods over all of the player's mods, for example 2/17 when a query matches
        // two of them.
        g.m_280488_(f_96547_, badge + " §7" + levelName + " §8| §7" +
            filteredMods.size() + "/" + selectedPlayer.mods.size() + " mods",
            x + 6, y, levelColor);
        y += 12;

        // Strikes info
        if (selectedPlayer.strikeCount > 0) {
            String strikeInfo = "§c⚡ " + selectedPlayer.strikeCount + " strikes";
            // new Date reads lastStrikeTime as milliseconds since the epoch, and a value of 0 or
            // less leaves the timestamp out; SimpleDateFormat formats it in the JVM's default time
            // zone.
            if (selectedPlayer.lastStrikeTime > 0) {
                String time = new SimpleDateFormat("dd/MM HH:mm")
                    .format(new Date(selectedPlayer.lastStrikeTime));
                strikeInfo += " §8(último: " + time + ")";
            }
            if (selectedPlayer.isBanned) strikeInfo += " §4[BANEADO]";
            g.m_280488_(f_96547_, strikeInfo, x + 6, y, 0xFF5555);
            y += 10;
        }
        y += 2;

        // ── Botones de acción: Scan / Kick / Ban ─────────────────────────
        int btnW = 55; int btnH = 12;
        int btnX = x + 6;

        // Scan
        boolean scanHover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH;
        // These buttons are painted, not widgets: hover is checked here only to pick a colour, and
        // m_6375_ repeats the same 55-by-12 boxes, 4 pixels apart, to detect clicks.
        g.m_280509_(btnX, y, btnX + btnW, y + btnH, scanHover ? 0x66007700 : 0x44003300);
        g.m_280488_(f_96547_, "§a⟳ Scan", btnX + 3, y + 2, scanHover ? 0x55FF55 : 0x88AA88);
        btnX += btnW + 4;

        // Kick
        boolean kickHover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH;
        g.m_280509_(btnX, y, btnX + btnW, y + btnH, kickHover ? 0x66776600 : 0x44333300);
        g.m_280488_(f_96547_, "§e⚡ Kick", btnX + 3, y + 2, kickHover ? 0xFFFF55 : 0xAA8800);
        btnX += btnW + 4;

        // Ban
        boolean banHover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH;
        g.m_280509_(btnX, y, btnX + btnW, y + btnH, banHover ? 0x66770000 : 0x44330000);
        g.m_280488_(f_96547_, "§c✖ Ban", btnX + 3, y + 2, banHover ? 0xFF5555 : 0xAA4444);

        y += btnH + 6;

        // Línea separadora
        drawHLine(g, x + 4, x + w - 4, y, COLOR_BORDER);
        y += 4;
        g.m_280488_(f_96547_, "§e MODS", x + 6, y, COLOR_TEXT);
        y += 14;

        int modListTop = y;
        int contentBottom = top + h;
        // Four pixels of bottom margin are kept; contentBottom 296 and modListTop 120 give (296 -
        // 120 - 4) / 20 = 8 rows.
        int visibleMods = (contentBottom - modListTop - 4) / MOD_ENTRY_HEIGHT;

        for (int i = scrollOffsetMods; i < filteredMods.size() && i < scrollOffsetMods + visibleMods; i++) {
            AdminScreenPackets.PlayerListResponsePacket.ModSummary mod = filteredMods.get(i);
            int modColor = getLevelColorInt(mod.riskLevel);
            String modBadge = getLevelBadge(mod.riskLevel);

            // Nombre del mod o nombre de archivo
            String displayName = (mod.modName != null && !mod.modName.isEmpty())
                ? mod.modName : mod.fileName;
            // The display name falls back to fileName when modName is null or empty, and the
            // version suffix appears only when a version is present.
            String version = (mod.modVersion != null && !mod.modVersion.isEmpty())
                ? " §8v" + mod.modVersion : "";

            // Hover
            boolean modHover = mouseY >= y && mouseY < y + MOD_ENTRY_HEIGHT
                            && mouseX >= x && mouseX < x + w;
            if (modHover) {
                g.m_280509_(x + 2, y, x + w - 2, y + MOD_ENTRY_HEIGHT - 1, 0x22FFFFFF);
            }

            // Barra lateral de color
            g.m_280509_(x + 2, y, x + 5, y + MOD_ENTRY_HEIGHT - 1, modColor | 0xFF000000);

            // Nombre + badge
            g.m_280488_(f_96547_, modBadge + " §f" + displayName + version, x + 8, y + 2, modColor);

            // Segunda línea: nombre de archivo (si diferente del display) o reason
            if (mod.modName != null && !mod.modName.isEmpty() && !mod.modName.equals(mod.fileName)) {
                g.m_280488_(f_96547_, "§8" + mod.fileName, x + 8, y + 11, COLOR_TEXT_DARK);
            } else if (mod.riskReason != null && !mod.riskReason.isEmpty()) {
                // A 60-character reason is drawn as its first 45 characters followed by "..."; 45
                // characters or fewer are drawn whole.
                String reason = mod.riskReason.length() > 45
                    ? mod.riskReason.substring(0, 45) + "..." : mod.riskReason;
                g.m_280488_(f_96547_, "§8→ " + reason, x + 8, y + 11, COLOR_TEXT_DARK);
            }

            // Botones de acción según nivel
            if (mod.riskLevel == TrustClassifier.LEVEL_VERIFIED_CLIENT) {
                // Botón remover de whitelist + Blacklist
                int abtnX = x + w - 86;
                // Each row's two 38-by-10 buttons start 86 pixels left of the panel's right bound,
                // the second 42 pixels further right; their labels depend on the level, and
                // m_6375_ tests the same boxes in the same branch order.
                int abtnY = y + 2;
                boolean wlHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, wlHover ? 0x66776600 : 0x33333300);
                g.m_280488_(f_96547_, "§e✖ RWL", abtnX + 2, abtnY + 1, wlHover ? 0xFFFF55 : 0x666644);
                abtnX += 42;
                boolean blHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, blHover ? 0x66AA0000 : 0x33440000);
                g.m_280488_(f_96547_, "§c✖ BL", abtnX + 2, abtnY + 1, blHover ? 0xFF5555 : 0x664444);
            } else if (mod.riskLevel == TrustClassifier.LEVEL_CONFIRMED_THREAT) {
                // Botón remover de blacklist + Whitelist
                int abtnX = x + w - 86;
                int abtnY = y + 2;
                boolean rblHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, rblHover ? 0x66776600 : 0x33333300);
                g.m_280488_(f_96547_, "§e✖ RBL", abtnX + 2, abtnY + 1, rblHover ? 0xFFFF55 : 0x666644);
                abtnX += 42;
                boolean wlHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, wlHover ? 0x6600AA00 : 0x33004400);
                g.m_280488_(f_96547_, "§a✔ WL", abtnX + 2, abtnY + 1, wlHover ? 0x55FF55 : 0x446644);
            } else if (mod.riskLevel >= TrustClassifier.LEVEL_UNKNOWN_LOW) {
                // Botones normales para L3/L4
                int abtnX = x + w - 86;
                // Reached for any risk level at or above LEVEL_UNKNOWN_LOW other than the two
                // handled above; a level matching no branch gets no buttons.
                int abtnY = y + 2;
                boolean wlHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, wlHover ? 0x6600AA00 : 0x33004400);
                g.m_280488_(f_96547_, "§a✔ WL", abtnX + 2, abtnY + 1, wlHover ? 0x55FF55 : 0x446644);
                abtnX += 42;
                boolean blHover = mouseX >= abtnX && mouseX < abtnX + 38 && mouseY >= abtnY && mouseY < abtnY + 10;
                g.m_280509_(abtnX, abtnY, abtnX + 38, abtnY + 10, blHover ? 0x66AA0000 : 0x33440000);
                g.m_280488_(f_96547_, "§c✖ BL", abtnX + 2, abtnY + 1, blHover ? 0xFF5555 : 0x664444);
            }

            y += MOD_ENTRY_HEIGHT;
        }

        // Scrollbar mods
        if (filteredMods.size() > visibleMods) {
            // The track height matches the mod area, from modListTop to 4 pixels above
            // contentBottom.
            drawScrollbar(g, x + w - 8, modListTop, 3, contentBottom - modListTop - 4,
                scrollOffsetMods, filteredMods.size(), visibleMods);
        }
    }

    private void renderLevelGuide(GuiGraphics g) {
        // Fills the bottom strip whose height equals what is taken off contentBottom while the
        // guide is shown, so it does not overlap the panels.
        int y = f_96544_ - LEGEND_HEIGHT;
        g.m_280509_(0, y, f_96543_, f_96544_, COLOR_BG_HEADER);
        drawHLine(g, 0, f_96543_, y, COLOR_ACCENT);
        y += 4;
        g.m_280488_(f_96547_, "§6§l📖 GUÍA DE NIVELES DE CONFIANZA", 8, y, COLOR_ACCENT);
        y += 14;

        // Five equal columns of width/5; each colour bar is 12 pixels narrower than its column,
        // leaving a gap between bars.
        int colW = f_96543_ / 5;
        String[][] levels = {
            {"●", "L1 — Server Core",   "Mod del servidor",        "1"},
            {"✔", "L2 — Verificado",    "Aprobado manualmente",    "2"},
            {"○", "L3 — Desconocido",   "Sin señales sospechosas", "3"},
            {"⚠", "L4 — Alto Riesgo",  "Clases/patrones sospechosos", "4"},
            {"☠", "L5 — Amenaza",       "En blacklist confirmada", "5"},
        };

        for (int i = 0; i < levels.length; i++) {
            int lx = 8 + i * colW;
            // The fourth field of each row is parsed to the level number, which picks its colour
            // through getLevelColorInt.
            int level = Integer.parseInt(levels[i][3]);
            int color = getLevelColorInt(level);
            g.m_280488_(f_96547_, levels[i][0] + " §l" + levels[i][1], lx, y, color);
            g.m_280488_(f_96547_, "§8" + levels[i][2], lx + 4, y + 12, COLOR_TEXT_DARK);
            // Barra de color
            g.m_280509_(lx, y + 24, lx + colW - 12, y + 25, color | 0xFF000000);
        }
    }

    // ── Interacción ───────────────────────────────────────────────────────
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here, tested in order: player rows, then Scan/Kick/Ban, then
        // per-mod buttons. The first hit changes the selection or sends its packet and returns
        // true; the action packets leave the local lists untouched.
        if (button == 0) {
            int panelWidth   = f_96543_ / 3;
            int contentTop   = HEADER_HEIGHT + 4;
            int contentBottom = f_96544_ - (showLevelGuide ? LEGEND_HEIGHT : 4);

            // Click en lista de jugadores
            if (mouseX >= 4 && mouseX < panelWidth - 2 && mouseY >= contentTop + 18) {
                int visiblePlayers = (contentBottom - contentTop - 22) / ENTRY_HEIGHT;
                // The index is the offset plus the whole rows below the list top: with contentTop
                // 54 the list starts at 72, so a click at y 100 with offset 5 picks index 5 +
                // 28/16 = 6.
                int index = scrollOffsetPlayers + (int)((mouseY - (contentTop + 18)) / ENTRY_HEIGHT);
                // The bound against the visible window keeps clicks below the last drawn row from
                // selecting players scrolled out of view.
                if (index >= 0 && index < filteredPlayers.size()
                        && index < scrollOffsetPlayers + visiblePlayers) {
                    selectedPlayer = filteredPlayers.get(index);
                    // Resetting scrollOffsetMods and running applyFilters rebuilds filteredMods
                    // for the new player before the next frame draws it.
                    scrollOffsetMods = 0;
                    applyFilters();
                    return true;
                }
            }

            // Click en botones de acción (panel derecho)
            if (selectedPlayer != null) {
                int rightPanelX = panelWidth + 4;
                int rightPanelWidth = f_96543_ - panelWidth - 8;
                // Misma posición que en renderPlayerDetail: top + 4 + 12 + 12 (+10 strikes) + 2
                int btnY = contentTop + 30 + (selectedPlayer.strikeCount > 0 ? 10 : 0);
                int btnW = 55; int btnH = 12;

                // Scan
                if (mouseX >= rightPanelX + 6 && mouseX < rightPanelX + 6 + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                    // The player actions carry only the selected player's uuid.
                    NetworkHandler.CHANNEL.sendToServer(new AdminScreenPackets.ForceScanPlayerPacket(selectedPlayer.uuid));
                    return true;
                }
                // Kick
                int kickX = rightPanelX + 6 + btnW + 4;
                if (mouseX >= kickX && mouseX < kickX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                    NetworkHandler.CHANNEL.sendToServer(new AdminScreenPackets.KickPlayerPacket(selectedPlayer.uuid));
                    return true;
                }
                // Ban
                int banX = kickX + btnW + 4;
                if (mouseX >= banX && mouseX < banX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                    NetworkHandler.CHANNEL.sendToServer(new AdminScreenPackets.BanPlayerPacket(selectedPlayer.uuid));
                    return true;
                }

                // Click en botones de whitelist/blacklist por mod
                int modListTop = btnY + btnH + 6 + 4 + 14;
                // modListTop adds button height 12, gap 6, separator 4 and title 14 to btnY, the
                // same 36 pixels that renderPlayerDetail adds, so rows line up with what was
                // drawn.
                int visibleMods = (contentBottom - modListTop - 4) / MOD_ENTRY_HEIGHT;
                int modY = modListTop;
                // Walks the same visible window as rendering, advancing modY by one row each pass
                // so each row's buttons are tested where they were painted.
                for (int i = scrollOffsetMods; i < filteredMods.size()
                        && i < scrollOffsetMods + visibleMods; i++) {
                    AdminScreenPackets.PlayerListResponsePacket.ModSummary mod = filteredMods.get(i);

                    if (mod.riskLevel == TrustClassifier.LEVEL_VERIFIED_CLIENT) {
                        // Botón remover de whitelist (L2)
                        int abtnX = rightPanelX + rightPanelWidth - 86;
                        // Mods are identified to the server by sha256Hash together with fileName;
                        // the two boxes here match the RWL and BL labels drawn for this level.
                        int abtnY = modY + 2;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.WhitelistActionPacket(mod.sha256Hash, mod.fileName, false));
                            return true;
                        }
                        // Botón Blacklist
                        abtnX += 42;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.BlacklistActionPacket(mod.sha256Hash, mod.fileName, true));
                            return true;
                        }
                    } else if (mod.riskLevel == TrustClassifier.LEVEL_CONFIRMED_THREAT) {
                        // Botón Remove (L5 → remover de blacklist)
                        int abtnX = rightPanelX + rightPanelWidth - 86;
                        // For L5 the order is reversed: the first box sends the blacklist packet
                        // in remove mode (false) and the second a whitelist add.
                        int abtnY = modY + 2;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            // Blacklist en modo remover
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.BlacklistActionPacket(mod.sha256Hash, mod.fileName, false));
                            return true;
                        }
                        // Botón Whitelist
                        abtnX += 42;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.WhitelistActionPacket(mod.sha256Hash, mod.fileName, true));
                            return true;
                        }
                    } else if (mod.riskLevel >= TrustClassifier.LEVEL_UNKNOWN_LOW) {
                        // Botón Whitelist (L3/L4)
                        int abtnX = rightPanelX + rightPanelWidth - 86;
                        // Matches the WL/BL pair drawn for the remaining levels at or above
                        // LEVEL_UNKNOWN_LOW.
                        int abtnY = modY + 2;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.WhitelistActionPacket(mod.sha256Hash, mod.fileName, true));
                            return true;
                        }
                        // Botón Blacklist
                        abtnX += 42;
                        if (mouseX >= abtnX && mouseX < abtnX + 38
                            && mouseY >= abtnY && mouseY < abtnY + 10) {
                            NetworkHandler.CHANNEL.sendToServer(
                                new AdminScreenPackets.BlacklistActionPacket(mod.sha256Hash, mod.fileName, true));
                            return true;
                        }
                    }
                    modY += MOD_ENTRY_HEIGHT;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Picks the list by mouseX: left of width/3 scrolls players, otherwise mods when a player is
     * selected. Offsets move by the delta truncated to int, positive values moving toward the top,
     * then clamp to 0 through size minus visible rows; 20 players with 13 visible allows offsets 0
     * to 7. It returns true even when nothing moved.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int panelWidth    = f_96543_ / 3;
        int contentTop    = HEADER_HEIGHT + 4;
        int contentBottom = f_96544_ - (showLevelGuide ? LEGEND_HEIGHT : 4);
        int contentHeight = contentBottom - contentTop;

        if (mouseX < panelWidth) {
            int visiblePlayers = (contentHeight - 22) / ENTRY_HEIGHT;
            scrollOffsetPlayers = Math.max(0, scrollOffsetPlayers - (int) delta);
            scrollOffsetPlayers = Math.min(scrollOffsetPlayers,
                Math.max(0, filteredPlayers.size() - visiblePlayers));
        } else if (selectedPlayer != null) {
            // The same 36-pixel chain after the buttons as in renderPlayerDetail, written out here
            // as 12 + 6 + 4 + 14.
            int modListTop = contentTop + 30 + (selectedPlayer.strikeCount > 0 ? 10 : 0) + 12 + 6 + 4 + 14;
            int visibleMods = (contentBottom - modListTop - 4) / MOD_ENTRY_HEIGHT;
            scrollOffsetMods = Math.max(0, scrollOffsetMods - (int) delta);
            scrollOffsetMods = Math.min(scrollOffsetMods,
                Math.max(0, filteredMods.size() - visibleMods));
        }
        return true;
    }

    @Override public boolean m_7043_() { return false; }

    // ── Helpers ───────────────────────────────────────────────────────────
    private void drawHLine(GuiGraphics g, int x1, int x2, int y, int color) {
        // Passes a strip from x1 to x2 that is one pixel tall at y.
        g.m_280509_(x1, y, x2, y + 1, color);
    }

    /**
     * Passes four one-pixel strips along the inside of x1..x2 by y1..y2 (top, bottom, left,
     * right); the bottom and right strips start at y2-1 and x2-1, so the border stays within the
     * bounds.
     */
    private void drawBorder(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.m_280509_(x1, y1, x2, y1 + 1, color);
        g.m_280509_(x1, y2 - 1, x2, y2, color);
        g.m_280509_(x1, y1, x1 + 1, y2, color);
        g.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    /**
     * The thumb height is proportional to the visible fraction with a 10-pixel floor, and its top
     * moves linearly from y at offset 0 to y + h - thumbH at the last offset. For h 100 with 5 of
     * 20 rows visible, the thumb is 25 tall and at offset 15 its top is y + 75. The early return
     * also prevents division by zero when total equals visible.
     */
    private void drawScrollbar(GuiGraphics g, int x, int y, int w, int h, int offset, int total, int visible) {
        if (total <= visible) return;
        g.m_280509_(x, y, x + w, y + h, 0x44FFFFFF);
        int thumbH = Math.max(10, h * visible / total);
        int thumbY = y + (h - thumbH) * offset / (total - visible);
        g.m_280509_(x, thumbY, x + w, thumbY + thumbH, 0xAAD4A017);
    }

    /**
     * Maps each level constant to a coloured tag; any other value shows [??].
     */
    private static String getLevelBadge(int level) {
        return switch (level) {
            case TrustClassifier.LEVEL_SERVER_CORE -> "§9§l[L1]";
            case TrustClassifier.LEVEL_VERIFIED_CLIENT -> "§a§l[L2]";
            case TrustClassifier.LEVEL_UNKNOWN_LOW -> "§7[L3]";
            case TrustClassifier.LEVEL_UNKNOWN_HIGH -> "§e§l[L4]";
            case TrustClassifier.LEVEL_CONFIRMED_THREAT -> "§c§l[L5]";
            default -> "§8[??]";
        };
    }

    /**
     * Returns RGB without alpha; callers drawing bars OR in 0xFF000000, and unknown levels come
     * out white.
     */
    private static int getLevelColorInt(int level) {
        return switch (level) {
            case TrustClassifier.LEVEL_SERVER_CORE -> 0x5588FF;
            case TrustClassifier.LEVEL_VERIFIED_CLIENT -> 0x55FF55;
            case TrustClassifier.LEVEL_UNKNOWN_LOW -> 0xAAAABB;
            case TrustClassifier.LEVEL_UNKNOWN_HIGH -> 0xFFCC33;
            case TrustClassifier.LEVEL_CONFIRMED_THREAT -> 0xFF4444;
            default -> 0xFFFFFF;
        };
    }
}
