package tv.ixlelor.easelivesdk;

/**
 * Internal resource class for ixlelor SDK.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int view_tree_lifecycle_owner = 0x7f0a0201;
    }

    public static final class raw {
        private raw() {
        }

        public static int easelivebridge = 0x7f100000;
    }

    public static final class style {
        private style() {
        }

        public static int IxleLorSDK_TransparentTheme = 0x7f1200a7;
    }
}
