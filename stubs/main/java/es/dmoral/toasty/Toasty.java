// Stand-in for the Toasty library (es.dmoral.toasty), which the registries do not serve: only the
// Config call the app makes; it keeps the gravity it is given.
package es.dmoral.toasty;

public class Toasty {
    private static int gravity;
    private static int xOffset;
    private static int yOffset;

    public static class Config {
        private int gravity;
        private int xOffset;
        private int yOffset;

        public static Config getInstance() {
            return new Config();
        }

        public Config setGravity(int gravity, int xOffset, int yOffset) {
            this.gravity = gravity;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        /** Makes the settings the ones toasts use. */
        public void apply() {
            Toasty.gravity = gravity;
            Toasty.xOffset = xOffset;
            Toasty.yOffset = yOffset;
        }
    }
}
