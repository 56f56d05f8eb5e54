/**
 * Serves localized UI text from a two-language table. Each public short constant is a 1-based id.
 * getString reads row id - 1 of the table and column langIndex, where column 0 is English and
 * column 1 is Finnish. setLocale, called once from the MIDlet constructor, selects the column from
 * the device locale prefix and falls back to English. Not every row has a named id: ids 4, 6, 7, 9
 * and 37 have rows but no constant. The trailing numbers on each row are row indexes, one less
 * than the id, so LEVELS_SUFFIX = 5 reads row 4, " levels".
 */
class Strings {

    // String identifiers
    public static final short GIVES_INFO = 1;
    /**
     * Each id must stay one greater than its row index in the table below. Inserting or removing a
     * row shifts every later id.
     */
    public static final short GOES_TO_NEXT = 2;
    public static final short GOES_TO_PREVIOUS = 3;
    public static final short LEVELS_SUFFIX = 5;
    public static final short UNDOES_A_MOVE = 8;
    public static final short ABOUT = 10;
    public static final short BACK = 11;
    public static final short CANCEL = 12;
    public static final short BUILT_IN_LEVEL = 13;
    public static final short CHANGE_LEVEL = 14;
    public static final short COLORS = 15;
    public static final short CONTINUE = 16;
    public static final short CURRENT_LEVELS = 17;
    public static final short DEFAULTS = 18;
    public static final short DELETE = 19;
    public static final short DELETE_CONFIRMATION = 20;
    public static final short DETAILS = 21;
    public static final short DOWNLOAD_LEVELS = 22;
    public static final short DOWNLOAD_URL = 23;
    public static final short DOWNLOAD_MORE = 24;
    public static final short ENTER_URL = 25;
    public static final short EXIT = 26;
    public static final short INSTALLED_LEVELS = 27;
    public static final short INSTRUCTIONS = 28;
    public static final short LEVEL = 29;
    public static final short LEVELS = 30;
    public static final short MEMORY_FULL = 31;
    public static final short NEW_GAME = 32;
    public static final short NO = 33;
    public static final short OK = 34;
    public static final short OFF = 35;
    public static final short ON = 36;
    public static final short SELECTED_LEVELS = 38;
    public static final short SETTINGS = 39;
    public static final short SOUND = 40;
    public static final short TO_PLAY = 41;
    public static final short USE_DIRECTION_KEYS = 42;
    public static final short VIBRATION = 43;
    public static final short VIEW_INFO = 44;
    public static final short YES = 45;
    public static final short COMPLETED_IN = 46;
    public static final short HAS_BEEN_COMPLETED = 47;
    public static final short NEVER_COMPLETED = 48;
    public static final short PLAY = 49;
    public static final short LOADING = 50;
    public static final short LOADING_LEVEL = 51;
    public static final short DOWNLOADING = 52;
    public static final short SETTINGS_RESET = 53;
    public static final short NOT_SUPPORTED = 54;


    /**
     * Column index shared by every getString call: 0 for English, 1 for Finnish. Every row holds
     * exactly two entries, so any other value would index past the end of a row.
     */
    private static byte langIndex = 0;

    // Language data
    // English strings should be first in every entry
    private static String[][] strings = {
		{ // Eng,       Fin             id
		" gives information about the current level.  Don't hesitate to explore the game menus for more features.",    //0
		" antaa tietoja nykyisestä tasosta.  Käy myös läpi eri valikot jotta kaikki MSokon ominaisuudet tulevat tutuiksi."
		}, 
		{
		" goes to the next level.\n",   //1
		" seuraava taso.\n"
		},
		{
		" goes to the previous level.\n",   //2
		" edellinen taso.\n"
		},
		{
		" is not",   //3
		" ei ole"
		},
		{
		" levels",   //4
		" tasoa"
		},
		{
		" levels)",   //5
		" tasoa)"
		},
		{
		" moves",   //6
		" siirtoa"
		},
		{
		" undoes a move.\n",   //7
		" peruu siirron.\n"
		},
		{
		"(completed)",   //8
		"(pelattu läpi)"
		},
		{
		"About",   //9
		"Tiedot"
		},
		{
		"Back",   //10
		"Poistu"
		},
		{
		"Cancel",   //11
		"Peru"
		},
		{
		"Cannot delete built-in levels.",   //12
		"pelin valmiita tasoja ei voi poistaa."
		},
		{
		"Change level?",   //13
		"Vaihda tasoa?"
		},
		{
		"Colors",   //14
		"Värit"
		},
		{
		"Continue",   //15
		"Jatka"
		},
		{
		"Current levels: ",   //16
		"Current levels: "
		},
		{
		"Defaults",   //17
		"Oletusasetukset"
		},
		{
		"Delete",   //18
		"Poista"
		},
		{
		"Delete ",   //19
		"Poista "
		},
		{
		"Details",   //20
		"Yksityiskohdat"
		},
		{
		"Download Levels",   //21
		"Lataa tasoja"
		},
		{
		"Download URL",   //22
		"Tasojen URL"
		},
		{
		"Download more",   //23
		"Lataa lisää"
		},
		{
		"Enter URL for levels: ",   //24
		"Anna URL lataukseen: "
		},
		{
		"Exit",   //25
		"Poistu"
		},
		{
		"Installed Levels",   //26
		"Ladatut tasot"
		},
		{
		"Instructions",   //27
		"Ohjeet"
		},
		{
		"Level ",   //28
		"Taso "
		},
		{
		"Levels",   //29
		"Tasot"
		},
		{
		"Memory Full",   //30
		"Muisti täynnä"
		},
		{
		"New Game",   //31
		"Uusi peli"
		},
		{
		"No",   //32
		"Ei"
		},
		{
		"OK",   //33
		"OK"
		},
		{
		"Off",   //34
		"pois"
		},
		{
		"On",   //35
		"päällä"
		},
		{
		"from phone memory",   //36
		"puhelimen muistista"
		},
		{
		"Selected Levels",   //37
		"Valitut tasot"
		},
		{
		"Settings",   //38
		"Asetukset"
		},
		{
		"Sound",   //39
		"Ääni"
		},
		{
		"To play:\n",   //40
		"Pelaa:\n"
		},
		{
		"Use the direction keys to push all the balls over the target squares.\nOther keys:\n",   //41
		"Käytä näppäimiä pallojen siirtämiseen renkaiden päälle.\nMuut näppäimet:\n"
		},
		{
		"Vibration",   //42
		"Värinä"
		},
		{
		"View info",   //43
		"Katso tiedot"
		},
		{
		"Yes",   //44
		"Kyllä"
		},
		{
		"completed in ",   //45
		"valmis "
		},
		{
		"finished.",   //46
		"valmis."
		},
		{
		"(never completed)",   //47
		"(ei pelattu läpi)"
		},
                {
                "Play",   //48
                "Pelaa"
                },
                {
                "Loading",   //49
                "Lataus"
                },
                {
                "Loading ",   //50
                "Lataan: "
                },
                {
                "Downloading",   //51
                "Lataan netistä:"
                },
                {
                "Default settings restored",   //52
                "Palautettiin oletusasetukset"
                },
                {
                "Not supported in demo",   //53
                "Demo ei tue latausta"
                }
    };


    /**
     * Private so the class is used only through its static members.
     */
    private Strings() { }

    /**
     * Expects a non-null locale string such as "fi-FI" or "en-US". Only the prefix is compared.
     */
    static void setLocale(String newLocale) {
        // Resetting first means an unmatched locale, such as "de-DE", falls back to English even
        // if Finnish was selected by an earlier call.
        langIndex = 0; //Default english

        // The prefix test is case-sensitive, so "FI" falls through to the English default.
        if (newLocale.startsWith("en")) {
            langIndex = 0;
        } else if (newLocale.startsWith("fi")) {
            langIndex = 1;
        }
    }


    /**
     * Ids are 1-based, so one is subtracted to reach the row. For example, BACK = 11 reads row 10,
     * giving "Back" in English or "Poistu" in Finnish. An id of 0 or above 54 indexes outside the
     * table and throws ArrayIndexOutOfBoundsException.
     */
    static String getString(short index) {
        return strings[index - 1][langIndex];
    }
}
