/*
 * Adds game-level flags to the library definitions: two constant switches and one mutable flag.
 */
package velnerel.game.Taxi;

public class def extends velnerel.lib.def {
    static final boolean MAPTEST = false;
    static final boolean SKIP_TUTOR = false;

    public static boolean bBillingTest = true;
}
