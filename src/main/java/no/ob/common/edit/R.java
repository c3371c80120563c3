package no.ob.common.edit;

public final class R {
	public static final class array {
		public static final int caption = 2131099649;
		public static final int textcolor = 2131099650;
		public static final int typeface = 2131099648;
	}

	public static final class color {
		public static final int textColor = 2130968576;
	}

	public static final class drawable {
		public static final int alpha = 2130837504;
		public static final int alpha48 = 2130837505;
		public static final int arrowright48 = 2130837509;
		public static final int bold = 2130837511;
		public static final int chain = 2130837513;
		public static final int checkdrawer = 2130837514;
		public static final int chkdrwoff = 2130837515;
		public static final int chkdrwon = 2130837516;
		public static final int cloud = 2130837517;
		public static final int delete = 2130837519;
		public static final int doc = 2130837521;
		public static final int download = 2130837522;
		public static final int edit = 2130837523;
		public static final int eye = 2130837524;
		public static final int folder = 2130837525;
		public static final int help = 2130837529;
		public static final int image = 2130837532;
		public static final int information = 2130837533;
		public static final int italics = 2130837534;
		public static final int ok = 2130837541;
		public static final int option = 2130837543;
		public static final int printer3 = 2130837546;
		public static final int quit = 2130837548;
		public static final int redo = 2130837550;
		public static final int revert = 2130837552;
		public static final int rotate = 2130837553;
		public static final int search = 2130837555;
		public static final int share = 2130837557;
		public static final int underline = 2130837561;
		public static final int undo = 2130837562;
	}

	public static final class id {
		public static final int alpha = 2131361904;
		public static final int bold = 2131361794;
		public static final int cancel = 2131361797;
		public static final int caption = 2131361792;
		public static final int color = 2131361793;
		public static final int dbitem = 2131361804;
		public static final int dir = 2131361843;
		public static final int edit = 2131361807;
		public static final int filename = 2131361842;
		public static final int find = 2131361813;
		public static final int findstr = 2131361809;
		public static final int help = 2131361821;
		public static final int italic = 2131361795;
		public static final int list = 2131361803;
		public static final int nocase = 2131361811;
		public static final int ok = 2131361798;
		public static final int print = 2131361859;
		public static final int replace = 2131361814;
		public static final int replaceall = 2131361815;
		public static final int replacestr = 2131361810;
		public static final int row = 2131361828;
		public static final int spinner = 2131361826;
		public static final int statement = 2131361802;
		public static final int text = 2131361805;
		public static final int underline = 2131361796;
		public static final int view = 2131361827;
		public static final int whole = 2131361812;
	}

	public static final class layout {
		public static final int alphadlg = 2130903040;
		public static final int dbmain = 2130903042;
		public static final int dbrow = 2130903043;
		public static final int editdlg = 2130903045;
		public static final int filedir = 2130903046;
		public static final int filerow = 2130903047;
		public static final int findreplacedlg = 2130903048;
		public static final int help = 2130903050;
		public static final int linkdlg = 2130903053;
		public static final int listrow = 2130903054;
		public static final int okdlg = 2130903057;
		public static final int savedialog = 2130903061;
		public static final int spinnerdlg = 2130903064;
	}

	public static final class menu {
		public static final int helpmenu = 2131296257;
		public static final int style = 2131296260;
	}

	public static final class string {
		public static final int Attach = 2131034149;
		public static final int Big = 2131034142;
		public static final int Bold = 2131034143;
		public static final int ClipboardEmpty = 2131034153;
		public static final int Copy = 2131034133;
		public static final int Cut = 2131034132;
		public static final int Delete = 2131034134;
		public static final int Edit = 2131034116;
		public static final int File = 2131034117;
		public static final int Filename = 2131034112;
		public static final int Find = 2131034120;
		public static final int Font = 2131034119;
		public static final int Header = 2131034118;
		public static final int Header1 = 2131034137;
		public static final int Header2 = 2131034138;
		public static final int Header3 = 2131034139;
		public static final int Header4 = 2131034140;
		public static final int Insert = 2131034121;
		public static final int Italics = 2131034144;
		public static final int Link = 2131034136;
		public static final int New = 2131034126;
		public static final int Next = 2131034147;
		public static final int NoCase = 2131034123;
		public static final int NotImplemented = 2131034154;
		public static final int NothingToRedo = 2131034152;
		public static final int NothingToUndo = 2131034151;
		public static final int OldVersion = 2131034157;
		public static final int Open = 2131034127;
		public static final int Paste = 2131034135;
		public static final int Picture = 2131034148;
		public static final int PositionMenu = 2131034150;
		public static final int Print = 2131034113;
		public static final int PrintChoose = 2131034114;
		public static final int Redo = 2131034131;
		public static final int ReplAll = 2131034125;
		public static final int Replace = 2131034122;
		public static final int Save = 2131034128;
		public static final int SaveAs = 2131034129;
		public static final int SelectAll = 2131034146;
		public static final int SetFontColor = 2131034156;
		public static final int SetLinkAddress = 2131034155;
		public static final int Small = 2131034141;
		public static final int TextMenu = 2131034115;
		public static final int Underline = 2131034145;
		public static final int Undo = 2131034130;
		public static final int WholeWords = 2131034124;
	}
}
