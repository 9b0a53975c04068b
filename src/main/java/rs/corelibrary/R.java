package rs.corelibrary;

public final class R {

    public static final class drawable {
        public static final int browse = 2130968576;
        public static final int custom_nfc = 2130968579;
        public static final int ic_launcher = 2130968582;

        private drawable() {
        }
    }

    public static final class id {
        public static final int ed_filename = 2131034115;
        public static final int lv_folders = 2131034152;
        public static final int pb_wait = 2131034159;
        public static final int progressBar1 = 2131034160;

        private id() {
        }
    }

    public static final class layout {
        public static final int file_browser = 2131165186;
        public static final int main = 2131165188;
        public static final int nfc_reader_dialog = 2131165190;
        public static final int nfc_reading = 2131165191;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131296258;
        public static final int extensions = 2131296278;
        public static final int printer_driver = 2131296294;
        public static final int reading_nfc = 2131296295;
        public static final int reload = 2131296296;
        public static final int waiting_nfc = 2131296313;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;

        private style() {
        }
    }

    private R() {
    }
}
