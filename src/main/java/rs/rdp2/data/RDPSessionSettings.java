/*
 * Holds everything needed to open an RDP session: port, screen, auth, advanced, performance and
 * gateway groups, plus a small JPEG thumbnail. The SettingsField annotations carry labels, names
 * and display order for the settings UI. Persistence goes through Parcel: writeToParcel writes the
 * base fields, then the port, then each group's write() in a fixed order, and readFromParcel reads
 * them back in exactly that order. The nested groups are inner classes, each with its own paired
 * read/write that must stay in step. setScreenShot scales and compresses a bitmap, then saves the
 * whole object again.
 */
package rs.rdp2.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;

import rs.rdp2.Globals;
import rs.rdp2.R;
import rs.rdp2.ui.rdp.RDPSession;

import settings.SettingsField;

public class RDPSessionSettings extends SessionSettings {
	/**
	 * _bitmap caches the decoded thumbnail. _screenshot holds its JPEG bytes and starts as an
	 * empty array rather than null, so the length checks in getBitmap and writeToParcel work
	 * before any screenshot is taken.
	 */
	private Bitmap _bitmap;
	private byte[] _screenshot = new byte[0];
	/**
	 * The order values here only rank fields for display. Parcel order is fixed separately by
	 * readFromParcel and writeToParcel.
	 */
	@SettingsField(descrId = R.string.auth, name = "auth", order = 3)
	public Auth AUTH = new Auth();
	@SettingsField(descrId = R.string.advanced, name = "advanced", order = 6)
	public Advanced ADVANCED = new Advanced();
	@SettingsField(descrId = R.string.perfomance, name = "perfomance", order = 7)
	public Perfomance PERFOMANCE = new Perfomance();
	@SettingsField(descrId = R.string.gateway, name = "gateway", order = 4)
	public Gateway GATEWAY = new Gateway();

	
	/**
	 * Returns true only when the device model string equals that exact literal.
	 */
	public boolean getDevice() {
            if (Build.MODEL.equals("SQ46")) return true;
            return false;
	}

	/**
	 * Sets the defaults: port 3389, and an RDP-specific screen object replacing the base one, with
	 * rotation 1.
	 */
	public RDPSessionSettings() {
		PORT = 3389;
		SCREEN = new RDPScreenSettings();
		SCREEN().ROTATION = 1;
	}

	/**
	 * this() runs first, so SCREEN is an RDPScreenSettings and the nested groups exist before
	 * readFromParcel overwrites their fields.
	 */
	public RDPSessionSettings(Parcel in){
		this();
		readFromParcel(in);
	}
		
	/**
	 * Resolution 0 makes getHeight and getWidth report the device display size.
	 */
	public RDPSessionSettings(String name) {
		this();
		SCREEN().RESOLUTION = 0;
		NAME = name;
	}

	/**
	 * The cast succeeds only while SCREEN still holds the RDPScreenSettings set in the
	 * constructor. Any other object here throws ClassCastException.
	 */
	public RDPScreenSettings SCREEN() {
		return (RDPScreenSettings)SCREEN;
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		PORT = in.readInt();
		AUTH.read(in);
		ADVANCED.read(in);
		PERFOMANCE.read(in);
		GATEWAY.read(in);
		// The length written before the bytes sizes the array first, because
		// Parcel.readByteArray(byte[]) needs an array whose length matches the stored one.
		_screenshot = new byte[in.readInt()];
		in.readByteArray(_screenshot);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(PORT);
		AUTH.write(dest);
		ADVANCED.write(dest);
		PERFOMANCE.write(dest);
		GATEWAY.write(dest);
		
		dest.writeInt(_screenshot.length);
		dest.writeByteArray(_screenshot);
	}

	/**
	 * Copies every parcelled field of c into this object by writing c to a scratch parcel,
	 * rewinding it to position 0, and reading it back. Without the rewind the read would start
	 * past the written data. The cached _bitmap is not part of the parcel.
	 */
	public void clone(RDPSessionSettings c) {
		Parcel p = Parcel.obtain();
		c.writeToParcel(p, 0);
		p.setDataPosition(0);
		readFromParcel(p);
		p.recycle();
	}

	/**
	 * Scales to 160x120, or to 120x160 when the image is taller than wide. For example, 1080 wide
	 * by 1920 high gives 120x160, and a square image stays 160x120. Any previous cached bitmap is
	 * recycled before being replaced. The scaled copy is stored as JPEG at quality 90, and the
	 * object is then passed to the settings store.
	 */
	public void setScreenShot(Bitmap b) {

		int h = b.getHeight(), w = b.getWidth();
		int nw = 160, nh = 120;
		if (h > w) {
			nw = 120;
			nh = 160;
		}
		if (_bitmap != null)
			_bitmap.recycle();
		_bitmap = Bitmap.createScaledBitmap(b, nw, nh, true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		_screenshot = os.toByteArray();
		Globals.getInstance().settings().store(this);
	}

	/**
	 * Decodes once and caches the result in _bitmap. Returns null while no screenshot bytes exist.
	 */
	public Bitmap getBitmap() {
		if (_screenshot.length > 0 && _bitmap == null) {
			_bitmap = BitmapFactory.decodeByteArray(_screenshot, 0, _screenshot.length);
		}
		return _bitmap;
	}

	public class RDPScreenSettings extends ScreenSettings {
		@SettingsField(descrId = R.string.resolution, name = "resolution", options = "{\"type\":\"list\",\"value\":[{\"k\":0,\"v\":\"По экрану\"},{\"k\":1,\"v\":\"240x320\"},{\"k\":2,\"v\":\"540x320\"},{\"k\":3,\"v\":\"640x480\"},{\"k\":4,\"v\":\"800x480\"},{\"k\":5,\"v\":\"800x600\"},{\"k\":6,\"v\":\"1024x768\"},{\"k\":7,\"v\":\"1280x1024\"}]}", order = 0)
		public int RESOLUTION;
		@SettingsField(descrId = R.string.colorDepth, name = "colorDepth", order = 2)
		public int COLOR_DEPTH = 24;

		/**
		 * Maps RESOLUTION to a fixed height, or to the display height for 0. Both 4 and 5 give
		 * 800, and 7 or any unlisted value falls to 1280. For example, 3 gives 640.
		 */
		public int getHeight() {
			int h;
			switch (RESOLUTION) {
			case 0:
				return Globals.getInstance().getResources().getDisplayMetrics().heightPixels;
			case 1:
				h = 240;
				break;
			case 2:
				h = 540;
				break;
			case 3:
				h = 640;
				break;
			case 4:
			case 5:
				h = 800;
				break;
			case 6:
				h = 1024;
				break;
			default:
				h = 1280;
			}

			return h;
		}

		/**
		 * Pairs with getHeight. Values 1 and 2 give 320, 3 and 4 give 480, and 7 or any unlisted
		 * value gives 1024. For example, 3 gives 480 alongside height 640.
		 */
		public int getWidth() {
			int w;
			switch (RESOLUTION) {
			case 0:
				return Globals.getInstance().getResources().getDisplayMetrics().widthPixels;
				
			case 1:
			case 2:
				w = 320;
				break;
			case 3:
			case 4:
				w = 480;
				break;
			case 5:
				w = 600;
				break;
			case 6:
				w = 768;
				break;
			default:
				w = 1024;
			}
			return w;
		}

		/**
		 * Base screen fields come first, then resolution and color depth, mirroring write().
		 */
		protected void read(Parcel in) {
			super.read(in);
			RESOLUTION = in.readInt();
			COLOR_DEPTH = in.readInt();
		}

		protected void write(Parcel dest) {
			super.write(dest);
			dest.writeInt(RESOLUTION);
			dest.writeInt(COLOR_DEPTH);
		}
	}

	public class Advanced {
		@SettingsField(descrId = R.string.backAction, name = "backAction", options = "{\"type\":\"list\",\"value\":[{\"k\":0,\"v\":\"Ничего\"},{\"k\":1,\"v\":\"Завершить\"},{\"k\":2,\"v\":\"Alt+F4\"},{\"k\":3,\"v\":\"Esc\"}]}")
		public int BACK_ACTION;
		@SettingsField(descrId = R.string.console_mode, name = "consoleMode", order = 6)
		public boolean CONSOLE_MODE;
		@SettingsField(descrId = R.string.security, name = "security", options = "{\"type\":\"list\",\"value\":[{\"k\":1,\"v\":\"RDP\"},{\"k\":2,\"v\":\"TLS\"},{\"k\":3,\"v\":\"NLA\"}]}", order = 0)
		public int SECURITY = 2;
		@SettingsField(descrId = R.string.execute, name = "execute", order = 4)
		public String REMOTE_PROGRAM = "";
		@SettingsField(descrId = R.string.shellDir, name = "shellDir", order = 5)
		public String SHELL_DIR = "";
		@SettingsField(descrId = R.string.use_local_storage, name = "useLocalStorage", order = 1)
		public boolean USE_LOCAL_STORAGE = true;
		@SettingsField(descrId = R.string.local_storage, name = "localStorage", order = 2)
		public String LOCAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
		@SettingsField(descrId = R.string.scenario, name = "Script", options = "{\"type\":\"file\",\"types\":\".bsh;.bsp\"}", order = 7)
		public String SCRIPT;
		@SettingsField(descrId = R.string.try_connect_count, name = "tryError", order = 8)
		public int TRY_CONNECTION = 5;
		@SettingsField(descrId = R.string.timeout_connect, name = "timeoutConnecting", order = 9)
		public int TIMEOUT_CONN = 1000;

		/**
		 * Booleans travel as ints, with any nonzero value read as true. The read sequence must
		 * match write() field for field, or every later group in the parcel is misread.
		 */
		protected void read(Parcel in) {
			BACK_ACTION = in.readInt();
			CONSOLE_MODE = in.readInt() != 0;
			SECURITY = in.readInt();
			REMOTE_PROGRAM = in.readString();
			SHELL_DIR = in.readString();
			USE_LOCAL_STORAGE = in.readInt() != 0;
			LOCAL_STORAGE = in.readString();
			try{ SCRIPT = in.readString(); } catch (Exception e){}
			TRY_CONNECTION = in.readInt();
			TIMEOUT_CONN = in.readInt();
		}

		protected void write(Parcel dest) {
			dest.writeInt(BACK_ACTION);
			dest.writeInt(CONSOLE_MODE ? 1 : 0);
			dest.writeInt(SECURITY);
			dest.writeString(REMOTE_PROGRAM);
			dest.writeString(SHELL_DIR);
			dest.writeInt(USE_LOCAL_STORAGE ? 1 : 0);
			dest.writeString(LOCAL_STORAGE);
			dest.writeString(SCRIPT);
			dest.writeInt(TRY_CONNECTION);
			dest.writeInt(TIMEOUT_CONN);
		}
	}

	/**
	 * Three strings in a fixed order. A null written by write() is read back as null.
	 */
	public class Auth {
		@SettingsField(descrId = R.string.username, name = "userName", order = 0)
		public String USERNAME;
		@SettingsField(descrId = R.string.password, name = "password", order = 1, type = "password")
		public String PASSWORD;
		@SettingsField(descrId = R.string.domain, name = "domain", order = 2)
		public String DOMAIN;

		protected void read(Parcel in) {
			USERNAME = in.readString();
			PASSWORD = in.readString();
			DOMAIN = in.readString();
		}

		protected void write(Parcel dest) {
			dest.writeString(USERNAME);
			dest.writeString(PASSWORD);
			dest.writeString(DOMAIN);
		}
	}

	@Override
	public Class<? extends Activity> getActivityClass() {
		return RDPSession.class;
	}

	public class Perfomance {
		@SettingsField(name = "wallpaper")
		public boolean WALLPAPER;
		@SettingsField(name = "windowDrag")
		public boolean WINDOW_DRAG;
		@SettingsField(name = "disableFx")
		public boolean DISABLE_FX;
		@SettingsField(name = "useTheme")
		public boolean USE_THEME;
		@SettingsField(name = "menuAnimation")
		public boolean MENU_ANIMATION;
		@SettingsField(name = "fontSmoothing")
		public boolean FONT_SMOOTHING;
		@SettingsField(name = "desktopCoposition")
		public boolean DESKTOP_COMPOSITION;

		/**
		 * Seven flags, each stored as an int 1 or 0, in the same order as write().
		 */
		protected void read(Parcel in) {
			WALLPAPER = in.readInt() != 0;
			WINDOW_DRAG = in.readInt() != 0;
			DISABLE_FX = in.readInt() != 0;
			USE_THEME = in.readInt() != 0;
			MENU_ANIMATION = in.readInt() != 0;
			FONT_SMOOTHING = in.readInt() != 0;
			DESKTOP_COMPOSITION = in.readInt() != 0;
		}

		protected void write(Parcel dest) {
			dest.writeInt(WALLPAPER ? 1 : 0);
			dest.writeInt(WINDOW_DRAG ? 1 : 0);
			dest.writeInt(DISABLE_FX ? 1 : 0);
			dest.writeInt(USE_THEME ? 1 : 0);
			dest.writeInt(MENU_ANIMATION ? 1 : 0);
			dest.writeInt(FONT_SMOOTHING ? 1 : 0);
			dest.writeInt(DESKTOP_COMPOSITION ? 1 : 0);
		}
	}

	/**
	 * The gateway writes USE, ADDRESS and PORT, then its own Auth instance. Its PORT is separate
	 * from the outer session PORT.
	 */
	public class Gateway {
		@SettingsField(descrId = R.string.use, name = "use", order = 0)
		public boolean USE;
		@SettingsField(descrId = R.string.address, name = "address", order = 1, type = "uri")
		public String ADDRESS = "";
		@SettingsField(descrId = R.string.port, name = "port", order = 2)
		public int PORT;
		@SettingsField(descrId = R.string.auth, name = "auth")
		public Auth AUTH = new Auth();

		protected void read(Parcel in) {
			USE = in.readInt() != 0;
			ADDRESS = in.readString();
			PORT = in.readInt();
			AUTH.read(in);
		}

		protected void write(Parcel dest) {
			dest.writeInt(USE? 1 : 0);
			dest.writeString(ADDRESS);
			dest.writeInt(PORT);
			AUTH.write(dest);
		}
	}
}
