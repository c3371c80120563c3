package no.ob.common;

public final class R {
	public static final class color {
		public static final int textColor = 0x7f040000;
	}

	public static final class drawable {
		public static final int checkdrawer = 0x7f02000a;
		public static final int chkdrwoff = 0x7f02000b;
		public static final int chkdrwon = 0x7f02000c;
		public static final int cloud = 0x7f02000d;

		public static final int delete = 0x7f02000f;

		public static final int doc = 0x7f020011;

		public static final int edit = 0x7f020013;

		public static final int folder = 0x7f020015;

		public static final int help = 0x7f020019;

		public static final int information = 0x7f02001d;

		public static final int ok = 0x7f020025;
		
		public static final int option = 0x7f020027;

		public static final int printer3 = 0x7f02002a;

		public static final int quit = 0x7f02002c;

		public static final int search = 0x7f020033;
		
		public static final int share = 0x7f020035;
	}

	public static final class id {
		public static final int cancel = 0x7f0a0005;

		public static final int dbitem = 0x7f0a000c;

		public static final int dir = 0x7f0a0033;

		public static final int edit = 0x7f0a000f;

		public static final int filename = 0x7f0a0032;
		public static final int help = 0x7f0a001d;
		public static final int list = 0x7f0a000b;

		public static final int ok = 0x7f0a0006;
		public static final int print = 0x7f0a0043;
		public static final int spinner = 0x7f0a0022;

		public static final int statement = 0x7f0a000a;

		public static final int text = 0x7f0a000d;
	}

	public static final class layout {
		public static final int dbmain = 0x7f030002;

		public static final int dbrow = 0x7f030003;

		public static final int editdlg = 0x7f030005;

		public static final int filedir = 0x7f030006;

		public static final int filerow = 0x7f030007;

		public static final int help = 0x7f03000a;

		public static final int okdlg = 0x7f030011;

		public static final int savedialog = 0x7f030015;

		public static final int spinnerdlg = 0x7f030018;
	}

	public static final class menu {
		public static final int helpmenu = 0x7f090001;
	}

	public static final class string {
		public static final int Filename = 0x7f050000;
		public static final int Print = 0x7f050001;
		public static final int PrintChoose = 0x7f050002;
	}
}
