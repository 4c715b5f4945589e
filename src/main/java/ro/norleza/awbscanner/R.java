package ro.norleza.awbscanner;

/**
 * Tabela resurselor (ID-urile referite din cod/layout).
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int accentDark = 2130903042;
        public static int accentDeep = 2130903043;
        public static int accentFill = 2130903044;
        public static int accentGradBot = 2130903045;
        public static int accentGradTop = 2130903046;
        public static int accentOnSurface = 2130903047;
        public static int accentSoft = 2130903048;
    }

    public static final class bool {
        private bool() {}

        public static int navBarLight = 2130968579;
    }

    public static final class color {
        private color() {}

        public static int accentText = 2131034137;
        public static int amber = 2131034140;
        public static int amberSoft = 2131034141;
        public static int bg = 2131034148;
        public static int blueDeep = 2131034149;
        public static int card1 = 2131034160;
        public static int card2 = 2131034161;
        public static int card4 = 2131034162;
        public static int card6 = 2131034163;
        public static int card7 = 2131034164;
        public static int chevron = 2131034169;
        public static int chip = 2131034170;
        public static int cutieAlbastruBg = 2131034182;
        public static int cutieAlbastruLine = 2131034183;
        public static int cutieAlbastruText = 2131034184;
        public static int cutieGalbenBg = 2131034185;
        public static int cutieGalbenLine = 2131034186;
        public static int cutieGalbenText = 2131034187;
        public static int danger = 2131034188;
        public static int dangerSoft = 2131034189;
        public static int faintDecor = 2131034234;
        public static int fe_magazin_fara_stoc_fond = 2131034235;
        public static int fe_magazin_fara_stoc_text = 2131034236;
        public static int fe_magazin_sigla_1 = 2131034237;
        public static int fe_magazin_sigla_2 = 2131034238;
        public static int fe_magazin_sigla_3 = 2131034239;
        public static int fe_magazin_sigla_4 = 2131034240;
        public static int fe_magazin_sigla_5 = 2131034241;
        public static int fe_magazin_sigla_6 = 2131034242;
        public static int fe_magazin_sigla_7 = 2131034243;
        public static int fe_magazin_sigla_8 = 2131034244;
        public static int fe_magazin_sigla_9 = 2131034245;
        public static int fe_magazin_stoc_fond = 2131034246;
        public static int fe_magazin_stoc_text = 2131034247;
        public static int fe_main_chihlimbar = 2131034248;
        public static int fe_main_chihlimbar_fond = 2131034249;
        public static int fe_main_contur = 2131034250;
        public static int fe_main_contur_rosu = 2131034251;
        public static int fe_main_info_fond = 2131034252;
        public static int fe_main_info_text = 2131034253;
        public static int fe_main_pista = 2131034254;
        public static int fe_main_rosu_banda = 2131034255;
        public static int fe_main_sectiune = 2131034256;
        public static int fe_main_text_buton = 2131034257;
        public static int fe_main_verde = 2131034258;
        public static int fe_main_verde_fond = 2131034259;
        public static int fe_main_violet = 2131034260;
        public static int fe_main_violet_fond = 2131034261;
        public static int fe_menu_dangerLine = 2131034262;
        public static int fe_menu_slateSoft = 2131034263;
        public static int fe_menu_tealSoft = 2131034264;
        public static int fe_menu_violetSoft = 2131034265;
        public static int fe_parfum_brand_alt = 2131034266;
        public static int fe_parfum_brand_blink = 2131034267;
        public static int fe_parfum_brand_duppo = 2131034268;
        public static int fe_parfum_brand_esteban = 2131034269;
        public static int fe_parfum_brand_fara = 2131034270;
        public static int fe_parfum_brand_gt = 2131034271;
        public static int fe_parfum_brand_labnoir = 2131034272;
        public static int fe_parfum_brand_nubra = 2131034273;
        public static int fe_parfum_brand_zafra = 2131034274;
        public static int fe_parfum_cauta_bg = 2131034275;
        public static int fe_parfum_cauta_text = 2131034276;
        public static int fe_parfum_chip_linie = 2131034277;
        public static int fe_parfum_fila_aleasa = 2131034278;
        public static int fe_parfum_fila_text = 2131034279;
        public static int fe_parfum_moale = 2131034280;
        public static int fe_parfum_mutat_bg = 2131034281;
        public static int fe_parfum_mutat_text = 2131034282;
        public static int fe_parfum_pe_tonal = 2131034283;
        public static int fe_parfum_pista = 2131034284;
        public static int fe_parfum_raft_bg = 2131034285;
        public static int fe_parfum_raft_text = 2131034286;
        public static int fe_parfum_tonal = 2131034287;
        public static int fe_parfum_umbra = 2131034288;
        public static int fe_parfum_umplere = 2131034289;
        public static int fe_parfum_violet = 2131034290;
        public static int fe_parfum_violet_inchis = 2131034291;
        public static int fe_produs_cutiiBg = 2131034292;
        public static int fe_produs_cutiiLine = 2131034293;
        public static int fe_produs_cutiiText = 2131034294;
        public static int fe_produs_eticheteBg = 2131034295;
        public static int fe_produs_eticheteLine = 2131034296;
        public static int fe_produs_eticheteText = 2131034297;
        public static int fillNeutral = 2131034298;
        public static int green = 2131034301;
        public static int greenDark = 2131034302;
        public static int greenFill = 2131034303;
        public static int greenSoft = 2131034304;
        public static int greenText = 2131034305;
        public static int info = 2131034308;
        public static int ink1 = 2131034309;
        public static int inputBg = 2131034310;
        public static int line = 2131034311;
        public static int line1 = 2131034312;
        public static int line3 = 2131034313;
        public static int onFill = 2131034970;
        public static int primary = 2131034971;
        public static int primaryDark = 2131034972;
        public static int primaryGradBot = 2131034973;
        public static int primaryGradTop = 2131034974;
        public static int primarySoft = 2131034975;
        public static int segTrack = 2131034990;
        public static int softAmberText = 2131034991;
        public static int softDangerText = 2131034992;
        public static int softPrimary2 = 2131034993;
        public static int strokeCard = 2131034994;
        public static int strokeInput = 2131034995;
        public static int sub2 = 2131034996;
        public static int sub4 = 2131034997;
        public static int sub5 = 2131034998;
        public static int surface = 2131034999;
        public static int surfaceAlt = 2131035000;
        public static int tealText = 2131035007;
        public static int text = 2131035008;
        public static int textFaint = 2131035009;
        public static int textSub = 2131035010;
        public static int violetText = 2131035013;
    }

    public static final class drawable {
        private drawable() {}

        public static int card_bg = 2131165313;
        public static int chip_bg = 2131165314;
        public static int fe_magazin_card = 2131165339;
        public static int fe_magazin_cauta = 2131165340;
        public static int fe_magazin_eroare = 2131165341;
        public static int fe_magazin_fara_poza = 2131165342;
        public static int fe_magazin_magazin = 2131165343;
        public static int fe_magazin_poza = 2131165344;
        public static int fe_magazin_sterge = 2131165345;
        public static int fe_magazin_toate = 2131165346;
        public static int fe_main_card = 2131165347;
        public static int fe_main_dreptunghi = 2131165348;
        public static int fe_main_ic_alerta = 2131165349;
        public static int fe_main_ic_camera = 2131165350;
        public static int fe_main_ic_cereri = 2131165351;
        public static int fe_main_ic_colet = 2131165352;
        public static int fe_main_ic_etichete = 2131165353;
        public static int fe_main_ic_info = 2131165354;
        public static int fe_main_ic_loturi = 2131165355;
        public static int fe_main_ic_parfum = 2131165356;
        public static int fe_main_ic_pin = 2131165357;
        public static int fe_main_ic_pregatit = 2131165358;
        public static int fe_main_ic_primire = 2131165359;
        public static int fe_main_ic_punere = 2131165360;
        public static int fe_main_ic_retur = 2131165361;
        public static int fe_main_ic_scan = 2131165362;
        public static int fe_main_ic_traseu = 2131165363;
        public static int fe_main_pastila_contur = 2131165364;
        public static int fe_main_progres = 2131165365;
        public static int fe_main_r10 = 2131165366;
        public static int fe_main_r12 = 2131165367;
        public static int fe_main_r8 = 2131165368;
        public static int fe_menu_ic_acasa = 2131165369;
        public static int fe_menu_ic_activitate = 2131165370;
        public static int fe_menu_ic_actualizari = 2131165371;
        public static int fe_menu_ic_anulate = 2131165372;
        public static int fe_menu_ic_avatar = 2131165373;
        public static int fe_menu_ic_azi = 2131165374;
        public static int fe_menu_ic_batch = 2131165375;
        public static int fe_menu_ic_cache = 2131165376;
        public static int fe_menu_ic_cauta = 2131165377;
        public static int fe_menu_ic_cereri = 2131165378;
        public static int fe_menu_ic_clopot = 2131165379;
        public static int fe_menu_ic_consumabile = 2131165380;
        public static int fe_menu_ic_containere = 2131165381;
        public static int fe_menu_ic_culoare = 2131165382;
        public static int fe_menu_ic_etichete = 2131165383;
        public static int fe_menu_ic_helperi = 2131165384;
        public static int fe_menu_ic_iesire = 2131165385;
        public static int fe_menu_ic_magazin = 2131165386;
        public static int fe_menu_ic_manopera = 2131165387;
        public static int fe_menu_ic_packing = 2131165388;
        public static int fe_menu_ic_parfum = 2131165389;
        public static int fe_menu_ic_personalizare = 2131165390;
        public static int fe_menu_ic_pierderi = 2131165391;
        public static int fe_menu_ic_pregatit = 2131165392;
        public static int fe_menu_ic_primire = 2131165393;
        public static int fe_menu_ic_print = 2131165394;
        public static int fe_menu_ic_punere = 2131165395;
        public static int fe_menu_ic_rafturi = 2131165396;
        public static int fe_menu_ic_reda = 2131165397;
        public static int fe_menu_ic_reprint = 2131165398;
        public static int fe_menu_ic_retur = 2131165399;
        public static int fe_menu_ic_sageata = 2131165400;
        public static int fe_menu_ic_setari = 2131165401;
        public static int fe_menu_ic_statie = 2131165402;
        public static int fe_menu_ic_sterge = 2131165403;
        public static int fe_menu_ic_stoc = 2131165404;
        public static int fe_menu_ic_sunet = 2131165405;
        public static int fe_menu_ic_tema = 2131165406;
        public static int fe_menu_ic_teme = 2131165407;
        public static int fe_menu_ic_traseu = 2131165408;
        public static int fe_menu_ic_utilizatori = 2131165409;
        public static int fe_menu_ic_vibratie = 2131165410;
        public static int fe_parfum_ic_acasa = 2131165411;
        public static int fe_parfum_ic_ceas = 2131165412;
        public static int fe_parfum_ic_de_pe_raft = 2131165413;
        public static int fe_parfum_ic_eticheta = 2131165414;
        public static int fe_parfum_ic_goleste = 2131165415;
        public static int fe_parfum_ic_inapoi = 2131165416;
        public static int fe_parfum_ic_minus = 2131165417;
        public static int fe_parfum_ic_muta = 2131165418;
        public static int fe_parfum_ic_palet = 2131165419;
        public static int fe_parfum_ic_pe_raft = 2131165420;
        public static int fe_parfum_ic_plus = 2131165421;
        public static int fe_parfum_ic_redenumeste = 2131165422;
        public static int fe_parfum_ic_sageata = 2131165423;
        public static int fe_parfum_ic_scan = 2131165424;
        public static int fe_parfum_ic_sterge = 2131165425;
        public static int fe_parfum_ic_sticla = 2131165426;
        public static int fe_produs_ic_barcode = 2131165427;
        public static int fe_produs_ic_chevron = 2131165428;
        public static int fe_produs_ic_cutie = 2131165429;
        public static int fe_produs_ic_eticheta = 2131165430;
        public static int fe_produs_ic_muta = 2131165431;
        public static int fe_produs_ic_plus = 2131165432;
        public static int fe_produs_ic_print = 2131165433;
        public static int fe_produs_ic_problema = 2131165434;
        public static int fe_produs_ic_pune = 2131165435;
        public static int fe_produs_ic_zoom = 2131165436;
        public static int header_gradient = 2131165439;
        public static int ic_launcher = 2131165450;
        public static int img_ph = 2131165459;
        public static int input_bg = 2131165461;
        public static int logo_badge = 2131165462;
        public static int qty_bg = 2131165535;
        public static int row_ripple = 2131165536;
    }

    public static final class id {
        private id() {}

        public static int acasaSus = 2131230734;
        public static int awb = 2131230810;
        public static int badge = 2131230811;
        public static int box = 2131230823;
        public static int btnActions = 2131230824;
        public static int btnAdd = 2131230825;
        public static int btnBack = 2131230826;
        public static int btnBatch = 2131230827;
        public static int btnCamera = 2131230828;
        public static int btnClose = 2131230829;
        public static int btnCompact = 2131230830;
        public static int btnForgot = 2131230831;
        public static int btnFoto = 2131230832;
        public static int btnHold = 2131230833;
        public static int btnHome = 2131230834;
        public static int btnLogin = 2131230835;
        public static int btnLookup = 2131230836;
        public static int btnMenu = 2131230837;
        public static int btnPick = 2131230838;
        public static int btnRefresh = 2131230839;
        public static int btnSearch = 2131230840;
        public static int btnSignup = 2131230841;
        public static int btnTorch = 2131230842;
        public static int btnTotMeniul = 2131230843;
        public static int card = 2131230848;
        public static int cardHead = 2131230849;
        public static int codBox = 2131230868;
        public static int codValue = 2131230869;
        public static int deliveryStatus = 2131230895;
        public static int emptyMsg = 2131230929;
        public static int error = 2131230934;
        public static int hint = 2131230970;
        public static int infoBanner = 2131230986;
        public static int initiale = 2131230987;
        public static int input = 2131230988;
        public static int items = 2131230993;
        public static int itemsBox = 2131230994;
        public static int lucruAzi = 2131231008;
        public static int lucruGrid = 2131231009;
        public static int newName = 2131231080;
        public static int newPass = 2131231081;
        public static int newRolBox = 2131231082;
        public static int newTitle = 2131231083;
        public static int newUser = 2131231084;
        public static int offlineBanner = 2131231094;
        public static int opsBox = 2131231111;
        public static int order = 2131231112;
        public static int pass = 2131231122;
        public static int pending = 2131231127;
        public static int pickBand = 2131231130;
        public static int pickBar = 2131231131;
        public static int pickFooter = 2131231132;
        public static int pickFraction = 2131231133;
        public static int pickHint = 2131231134;
        public static int pickLabel = 2131231135;
        public static int pickStatus = 2131231136;
        public static int pickStatusBtn = 2131231137;
        public static int pregatitaDe = 2131231141;
        public static int preview = 2131231143;
        public static int progress = 2131231144;
        public static int quickLinks = 2131231147;
        public static int recentAll = 2131231150;
        public static int recentBox = 2131231151;
        public static int recentHead = 2131231152;
        public static int recentTitle = 2131231153;
        public static int remember = 2131231155;
        public static int search = 2131231174;
        public static int statOm = 2131231219;
        public static int statOmCifra = 2131231220;
        public static int statOmEticheta = 2131231221;
        public static int statOmUnit = 2131231222;
        public static int statSt = 2131231223;
        public static int statStCifra = 2131231224;
        public static int statStCod = 2131231225;
        public static int statStEticheta = 2131231226;
        public static int statStUnit = 2131231227;
        public static int statiaTa = 2131231228;
        public static int statieAzi = 2131231231;
        public static int statiiPanou = 2131231232;
        public static int status = 2131231233;
        public static int store = 2131231235;
        public static int storesBox = 2131231236;
        public static int summary = 2131231240;
        public static int testBadge = 2131231256;
        public static int title = 2131231274;
        public static int titleChips = 2131231275;
        public static int todayCount = 2131231278;
        public static int todayNum = 2131231279;
        public static int totalNum = 2131231283;
        public static int updateBanner = 2131231300;
        public static int user = 2131231302;
        public static int userMsg = 2131231303;
        public static int usersList = 2131231304;
    }

    public static final class layout {
        private layout() {}

        public static int activity_actions = 2131427356;
        public static int activity_admin = 2131427357;
        public static int activity_camera = 2131427358;
        public static int activity_list = 2131427359;
        public static int activity_login = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_order = 2131427362;
    }

    public static final class raw {
        private raw() {}

        public static int lib_arpegiu = 2131623936;
        public static int lib_bip_sus = 2131623937;
        public static int lib_blip = 2131623938;
        public static int lib_bula = 2131623939;
        public static int lib_ciripit = 2131623940;
        public static int lib_clinchet = 2131623941;
        public static int lib_clopotel = 2131623942;
        public static int lib_glas = 2131623943;
        public static int lib_harpa = 2131623944;
        public static int lib_lemn = 2131623945;
        public static int lib_marimba_do = 2131623946;
        public static int lib_marimba_mi = 2131623947;
        public static int lib_moneda = 2131623948;
        public static int lib_pop = 2131623949;
        public static int lib_tic = 2131623950;
        public static int lib_xilofon = 2131623951;
        public static int ro_alert = 2131623952;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Btn = 2131755295;
        public static int Btn_Icon = 2131755296;
        public static int Btn_Primary = 2131755297;
        public static int Btn_Success = 2131755298;
        public static int Btn_Tonal = 2131755299;
        public static int Card = 2131755300;
        public static int CardFlat = 2131755301;
        public static int Label = 2131755305;
        public static int ThemeOverlay_FeParfum = 2131755661;
        public static int Theme_AwbScanner = 2131755561;
        public static int Theme_AwbScanner_Albastru = 2131755562;
        public static int Theme_AwbScanner_Chihlimbar = 2131755563;
        public static int Theme_AwbScanner_Militar = 2131755564;
        public static int Theme_AwbScanner_Verde = 2131755565;
        public static int Theme_AwbScanner_Violet = 2131755566;
        public static int Theme_AwbScanner_Zmeura = 2131755567;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
    }
}
