/*
 * Declares the mod's common configuration as a single ForgeConfigSpec, built once in the static
 * initializer when the class is first loaded. Each public static field holds a handle to one
 * entry. The builder's push and pop calls sort the entries into the detection, responseLevels,
 * actions, strikes and logging sections, so keys come out as paths such as detection.maxJarSizeMB.
 * HackDetectedMod registers the finished SPEC as the COMMON config hackdetected-common.toml,
 * referring to this class by its full name because its simple name matches Forge's own ModConfig
 * type.
 */
package es.ellatia.hackdetected.config;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Configuration for HACK DETECTED.
 * Uses Forge's ForgeConfigSpec for easy in-game configuration via config files.
 */
public class ModConfig {

    /**
     * Shared builder that collects every entry in declaration order; SPEC is created from whatever
     * it holds when build is called at the end of the static block, so an entry defined after that
     * call would not be part of the spec.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned only by the last statement of the static block, after every section has been
     * popped.
     */
    public static final ForgeConfigSpec SPEC;

    // === Blacklist ===
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST_KEYWORDS;
    /**
     * Kept separate from the keyword list, with its own default set of lowercase author names.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLACKLIST_AUTHORS;

    // === Class-level detection ===
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SUSPICIOUS_CLASSES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SUSPICIOUS_PACKAGES;

    // === Whitelist ===
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST_MODS;

    // === Scanning ===
    public static final ForgeConfigSpec.BooleanValue SCAN_JAR_CONTENT;
    public static final ForgeConfigSpec.BooleanValue CHECK_LOADED_CLASSES;
    /**
     * Integer entry limited by defineInRange to 0 through 500, default 50.
     */
    public static final ForgeConfigSpec.IntValue MAX_JAR_SIZE_MB;

    // === Auto-whitelist ===
    public static final ForgeConfigSpec.BooleanValue AUTO_WHITELIST_SERVER_MODS;

    // === Re-checking ===
    public static final ForgeConfigSpec.IntValue CHECK_INTERVAL_MINUTES;

    // === Advanced Detection ===
    public static final ForgeConfigSpec.BooleanValue USE_HASH_DATABASE;

    // === Response Levels ===
    public static final ForgeConfigSpec.ConfigValue<String> RESPONSE_LEVEL_UNKNOWN_HIGH;
    /**
     * Both response-level entries are plain strings defined without a validator, so LOG, NOTIFY
     * and KICK appear only in their descriptions and any text is accepted by the spec itself.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RESPONSE_LEVEL_BLACKLISTED;

    // === Actions ===
    public static final ForgeConfigSpec.BooleanValue NOTIFY_ADMINS;
    public static final ForgeConfigSpec.BooleanValue AUTO_KICK;
    public static final ForgeConfigSpec.BooleanValue AUTO_BAN;
    /**
     * Seconds, limited to 0 through 300, so the longest delay is five minutes.
     */
    public static final ForgeConfigSpec.IntValue ACTION_DELAY_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<String> KICK_MESSAGE;
    public static final ForgeConfigSpec.ConfigValue<String> BAN_MESSAGE;

    // === Strike System ===
    public static final ForgeConfigSpec.BooleanValue USE_STRIKE_SYSTEM;
    /**
     * The kick and ban thresholds each have their own range of 1 to 10, and nothing in this spec
     * ties one to the other; the defaults are 2 and 3.
     */
    public static final ForgeConfigSpec.IntValue STRIKES_BEFORE_KICK;
    public static final ForgeConfigSpec.IntValue STRIKES_BEFORE_BAN;
    public static final ForgeConfigSpec.IntValue STRIKE_RESET_HOURS;

    // === Logging ===
    public static final ForgeConfigSpec.BooleanValue LOG_TO_FILE;
    public static final ForgeConfigSpec.BooleanValue LOG_TO_CONSOLE;

    static {
        // The comment set here becomes the header of the detection section that push opens; every
        // entry defined until the next pop lands under that section.
        BUILDER.comment("=== [INDL] HACK DETECTED Configuration v1.0.0 ===")
               .push("detection");

        // Each element is checked with o -> o instanceof String, so only string elements are
        // valid. Feature terms are listed once per spelling (joined, hyphenated and underscored),
        // for example killaura, kill-aura and kill_aura.
        BLACKLIST_KEYWORDS = BUILDER
                .comment("Keywords to search for in mod filenames and metadata (case-insensitive).",
                         "Mods matching these are classified as Level 4 (Unknown High Risk) or Level 5 (Confirmed Threat).",
                         "IMPORTANT: Avoid generic words that match legitimate mods (e.g. 'timer', 'velocity', 'phase')." )
                .defineList("blacklistKeywords", Arrays.asList(
                        // === Well-known hack client names ===
                        "wurst", "meteor-client", "aristois", "huzuni", "sigma-client",
                        "liquidbounce", "nodus", "wolfram", "inertia-client", "rusherhack",
                        "kami-blue", "salhack", "phobos", "gamesense", "postman-client",
                        "abyss-client",
                        // === Specific hack features (NOT generic MC terms) ===
                        "killaura", "kill-aura", "kill_aura",
                        "xray", "x-ray", "x_ray",
                        "nuker",
                        "fly-hack", "flyhack", "speed-hack", "speedhack",
                        "reach-hack", "reachhack",
                        "auto-clicker", "autoclicker", "auto_clicker",
                        "aimbot", "aim-bot",
                        "esphack", "esp-hack", "esp-mod",
                        "freecam", "free-cam", "free_cam",
                        "forgehax", "forge-hax", "baritone",
                        "hackclient", "hack-client",
                        "wallhack", "wall-hack",
                        "ghostclient", "ghost-client",
                        // === Additional common hack names ===
                        "triggerbot", "trigger-bot",
                        "nofall", "no-fall", "no_fall",
                        "antiknockback", "anti-knockback",
                        "timer-hack", "timerhack"
                ), o -> o instanceof String);

        // Uses the same string-only element check as the keyword list.
        BLACKLIST_AUTHORS = BUILDER
                .comment("Known hack mod authors. Mods by these authors are flagged as high risk.")
                .defineList("blacklistAuthors", Arrays.asList(
                        "wurstimperium", "sample-author-1", "meteordevelopment",
                        "sample-author-2", "impactdevelopment", "impactclient",
                        "aristois", "huzuni", "sigmaclient", "liquidbounce"
                ), o -> o instanceof String);

        // Casing variants are given as separate entries, such as Xray and XRay or AimBot and
        // Aimbot, and a short term that could collide with ordinary words appears only inside
        // longer names like ChestESP or ESPRenderer.
        SUSPICIOUS_CLASSES = BUILDER
                .comment("Suspicious class names to search for inside JAR files.",
                         "These are matched as CamelCase tokens, not substrings.",
                         "E.g. 'ESP' matches 'ChestESP' or 'ESPModule' but NOT 'Respawn' or 'Response'.")
                .defineList("suspiciousClasses", Arrays.asList(
                        "KillAura", "Killaura",
                        "Nuker",
                        "SpeedHack", "FlyHack",
                        "Xray", "XRay",
                        // ESP: usar nombres compuestos, NO "ESP" solo
                        "ChestESP", "PlayerESP", "MobESP", "BlockESP", "ItemESP",
                        "ESPModule", "ESPRenderer",
                        "AimBot", "Aimbot",
                        "AutoClicker", "Autoclicker",
                        "Scaffold",
                        "NoFall",
                        "TriggerBot", "Triggerbot",
                        "WallHack", "Wallhack",
                        "AntiKnockback",
                        "FreeCam", "Freecam",
                        "ClickAura", "MultiAura",
                        "AutoArmor", "AutoTool",
                        "FastBreak", "FastPlace"
                ), o -> o instanceof String);

        // Entries are dotted package prefixes, ranging from a single segment to three-part paths,
        // and each element is checked as a string like the other lists.
        SUSPICIOUS_PACKAGES = BUILDER
                .comment("Suspicious Java package prefixes inside JARs (exact prefix match).")
                .defineList("suspiciousPackages", Arrays.asList(
                        "net.wurstclient",
                        "meteordevelopment.meteorclient",
                        "me.zero.client",
                        "com.impact",
                        "me.aristois",
                        "org.nodus",
                        "net.sigma",
                        "net.ccbluex.liquidbounce",
                        "me.earth.phobos",
                        "com.gamesense",
                        "me.lambda",
                        "org.rusherhack",
                        "com.salhack",
                        "baritone",
                        "net.futureclient"
                ), o -> o instanceof String);

        // Lowercase defaults for approved client mods, covering library and API mods alongside
        // rendering, map and interface mods.
        WHITELIST_MODS = BUILDER
                .comment("Manually approved client-only mods (Level 2: Verified Client).",
                         "Use mod name or filename (case-insensitive, partial match).")
                .defineList("whitelistMods", Arrays.asList(
                        "sodium", "optifine", "iris", "rubidium", "embeddium",
                        "lithium", "starlight", "ferritecore", "entityculling",
                        "journeymap", "xaeros", "rei", "jei", "jade", "wthit",
                        "hwyla", "appleskin", "controlling", "configured",
                        "modmenu", "replaymod", "replay", "shaders", "continuity",
                        "betteranimations", "notenoughanimations", "architectury",
                        "cloth-config", "fabric-api", "forgeconfigapiport",
                        "iceberg", "puzzleslib", "geckolib", "moonlight"
                ), o -> o instanceof String);

        // On by default; the cost of this deeper scan is bounded by maxJarSizeMB, defined a few
        // entries below.
        SCAN_JAR_CONTENT = BUILDER
                .comment("If true, scan the content of JAR files for suspicious classes and packages (deeper analysis).")
                .define("scanJarContent", true);

        CHECK_LOADED_CLASSES = BUILDER
                .comment("If true, index classes loaded in the JVM to detect code injection without physical files.")
                .define("checkLoadedClasses", true);

        MAX_JAR_SIZE_MB = BUILDER
                .comment("Maximum JAR file size to scan (in MB). Larger files are skipped to prevent lag. 0 = unlimited.")
                .defineInRange("maxJarSizeMB", 50, 0, 500);

        // On by default, so every mod in the server's own mods folder starts at Level 1 unless
        // this is turned off.
        AUTO_WHITELIST_SERVER_MODS = BUILDER
                .comment("If true, automatically whitelist all mods in the server's /mods folder (Level 1: Server Core).")
                .define("autoWhitelistServerMods", true);

        USE_HASH_DATABASE = BUILDER
                .comment("If true, check mod hashes against a database of known hack mods for instant detection (Level 5).")
                .define("useHashDatabase", true);

        // Limited to 0 through 60, so the longest re-check interval is one hour.
        CHECK_INTERVAL_MINUTES = BUILDER
                .comment("How often to re-check client mods (in minutes). 0 = only check on join.")
                .defineInRange("checkIntervalMinutes", 5, 0, 60);

        // Pop closes detection before push opens responseLevels, and the comment placed between
        // them attaches to the new section; each later section follows the same pop, comment, push
        // order, so the path is never more than one level deep.
        BUILDER.pop().comment("=== Response Level Settings ===").push("responseLevels");

        RESPONSE_LEVEL_UNKNOWN_HIGH = BUILDER
                .comment("Action for Level 4 (Unknown High Risk mods). Options: LOG, NOTIFY, KICK")
                .define("unknownHighRisk", "NOTIFY");

        RESPONSE_LEVEL_BLACKLISTED = BUILDER
                .comment("Action for Level 5 (Confirmed Threat / Blacklisted). Options: LOG, NOTIFY, KICK")
                .define("confirmedThreat", "KICK");

        // Opens the actions section, which holds the notify, kick and ban switches together with
        // their delay and message texts.
        BUILDER.pop().comment("=== Action Settings ===").push("actions");

        NOTIFY_ADMINS = BUILDER
                .comment("If true, notify all online OPs when suspicious mods are detected.")
                .define("notifyAdmins", true);

        AUTO_KICK = BUILDER
                .comment("If true, automatically kick players with blacklisted mods (respects strike system).")
                .define("autoKick", true);

        // Off by default, unlike autoKick, so banning must be turned on explicitly.
        AUTO_BAN = BUILDER
                .comment("If true, automatically ban repeat offenders (respects strike system). WARNING: Use with caution!")
                .define("autoBan", false);

        ACTION_DELAY_SECONDS = BUILDER
                .comment("Delay in seconds before executing auto-kick or auto-ban.")
                .defineInRange("actionDelaySeconds", 5, 0, 300);

        // The default text is in Spanish; the validator accepts any String value.
        KICK_MESSAGE = BUILDER
                .comment("Message shown to players when kicked for hack mods. Color codes will be applied automatically.")
                .define("kickMessage", "Mod no autorizado detectado. Eliminalo y vuelve a conectar.",
                        o -> o instanceof String);

        BAN_MESSAGE = BUILDER
                .comment("Message shown to players when banned for hack mods. Color codes will be applied automatically.")
                .define("banMessage", "Baneado por uso de mods de hack. Apela en el Discord del servidor.",
                        o -> o instanceof String);

        // Opens the strikes section holding the toggle, both thresholds and the reset period.
        BUILDER.pop().comment("=== Strike System Settings ===").push("strikes");

        USE_STRIKE_SYSTEM = BUILDER
                .comment("If true, use progressive strike system. Players accumulate strikes before kick/ban.")
                .define("useStrikeSystem", true);

        STRIKES_BEFORE_KICK = BUILDER
                .comment("Number of strikes before auto-kick.")
                .defineInRange("strikesBeforeKick", 2, 1, 10);

        STRIKES_BEFORE_BAN = BUILDER
                .comment("Number of strikes before auto-ban.")
                .defineInRange("strikesBeforeBan", 3, 1, 10);

        // Hours, 0 through 8760; the upper bound is 365 × 24, one year, and the default 168 is 7 ×
        // 24.
        STRIKE_RESET_HOURS = BUILDER
                .comment("Hours after which a player's strikes reset. 0 = never reset.")
                .defineInRange("strikeResetHours", 168, 0, 8760); // Default: 1 week

        // Opens the last section, logging, with its two boolean switches.
        BUILDER.pop().comment("=== Logging Settings ===").push("logging");

        LOG_TO_FILE = BUILDER
                .comment("If true, log detections to files in config/hackdetected/logs/")
                .define("logToFile", true);

        LOG_TO_CONSOLE = BUILDER
                .comment("If true, log detections to server console.")
                .define("logToConsole", true);

        // Closes logging so the builder path is empty before build; every push above has exactly
        // one matching pop.
        BUILDER.pop();

        // Builds the spec from every entry defined above; this is the SPEC object the mod
        // registers.
        SPEC = BUILDER.build();
    }
}
