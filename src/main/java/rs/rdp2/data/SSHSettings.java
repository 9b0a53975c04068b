/*
 * Describes an SSH connection: default port 22, a terminal-oriented screen group, and credentials
 * that may name a key file. Fields round-trip through Parcel in a fixed order matched by
 * readFromParcel and writeToParcel. Auth also acts as a file-browse listener: browseKey opens the
 * dialog and remembers the view, and onFileSelected writes the chosen path into both the view and
 * KEYFILE.
 */
package rs.rdp2.data;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import rs.core.FileBrowseDialog;
import rs.rdp2.R;
import rs.rdp2.ui.ssh.SSHSession;

import settings.SettingsField;

/**
 * SSH connection settings. Parcel layout is the base fields, then PORT and AUTH; read and write
 * must stay in step.
 */
public class SSHSettings extends SessionSettings {
	@SettingsField(descrId = R.string.auth, name = "auth", order = 3)
	public Auth AUTH = new Auth();

	/**
	 * Replaces the base screen object with the SSH subclass, so screen() can cast it.
	 */
	public SSHSettings() {
		SCREEN = new SSHScreenSettings();
		PORT = 22;
	}

	/**
	 * this() first creates SCREEN and AUTH so readFromParcel has objects to fill.
	 */
	public SSHSettings(Parcel in){
		this();
		readFromParcel(in);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		PORT = in.readInt();
		AUTH.read(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(PORT);
		AUTH.write(dest);
	}

	/**
	 * Adds terminal type, font size and font name after the base screen fields. read() and write()
	 * keep that same order.
	 */
	public class SSHScreenSettings extends ScreenSettings {
		@SettingsField(descrId = R.string.terminal_type, name = "TerminalType", options = "{\"type\":\"list\",\"value\":[{\"k\":0,\"v\":\"color\"},{\"k\":1,\"v\":\"VT100\"},{\"k\":2,\"v\":\"VT320\"}]}")
		public int TERMINAL_TYPE = 0;
		@SettingsField(descrId = R.string.font_size, name = "FontSize")
		public int FONT_SIZE = 18;
		@SettingsField(descrId = R.string.font_name, name = "FontName")
		public String FONT_NAME = "Monospace";

		protected void read(Parcel in) {
			super.read(in);
			TERMINAL_TYPE = in.readInt();
			FONT_SIZE = in.readInt();
			FONT_NAME = in.readString();
		}

		protected void write(Parcel dest) {
			super.write(dest);
			dest.writeInt(TERMINAL_TYPE);
			dest.writeInt(FONT_SIZE);
			dest.writeString(FONT_NAME);
		}
	}

	public class Auth implements FileBrowseDialog.OnFileSelectedListener {
		@SettingsField(descrId = R.string.username, name = "userName", order = 0)
		public String USERNAME;
		@SettingsField(descrId = R.string.password, name = "password", order = 1, type = "password")
		public String PASSWORD;
		@SettingsField(descrId = R.string.key_file, name = "keyfile", options="{\"pick\":\"browseKey\"}",order = 2)
		public String KEYFILE;

		protected void read(Parcel in) {
			USERNAME = in.readString();
			PASSWORD = in.readString();
			KEYFILE = in.readString();
		}

		protected void write(Parcel dest) {
			dest.writeString(USERNAME);
			dest.writeString(PASSWORD);
			dest.writeString(KEYFILE);
		}
		private View _v;
		/**
		 * The view is kept so that onFileSelected, which receives only the file, can show the
		 * chosen path in it.
		 */
		protected void browseKey(View v)
		{
			_v=v;
			FileBrowseDialog.show(v.getContext(), this,false);
		}
		@Override
		public void onFileSelected(File f, boolean selected) {
			((TextView)_v).setText(f.getAbsolutePath());
			KEYFILE=f.getAbsolutePath();
			_v=null;
		}
	}

	@Override
	public Class<? extends Activity> getActivityClass() {
		return SSHSession.class;
	}
	
	/**
	 * The cast holds while SCREEN is still the SSHScreenSettings set in the constructor.
	 */
	public SSHScreenSettings screen(){return (SSHScreenSettings)SCREEN;}
}
