package com.selnotia.util;
import java.util.Locale;

public class CalendarLocaleData implements FlagUtil.Configurable {
    private static String[] localeNames = {"", "", "", "", "", "",
            "", "",
            "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "",
            "", "", null, null, null,
            "", null, null, null, null, null, null, "",
            "", "",
            "",
            "",
            "",
            "",
            "", "", "",
            "", "", "", null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null};
    private static final byte[] codeTable = {};
    // Month and weekday names per locale: short months, long months, short weekdays, long weekdays
    protected static final String[] monthDayTable = {
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;星期日;星期一;星期二;星期三;星期四;星期五;星期六;星期日;星期一;星期二;星期三;星期四;星期五;星期六;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;일;월;화;수;목;금;토;일요일;월요일;화요일;수요일;목요일;금요일;토요일;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;日;月;火;水;木;金;土;日曜日;月曜日;火曜日;水曜日;木曜日;金曜日;土曜日;",
            "urt;ots;mar;api;mai;eka;uzt;abu;ira;urr;aza;abe;urtarrila;otsaila;martxoa;apirila;maiatza;ekaina;uztaila;abuztua;iraila;urria;azaroa;abendua;ig;al;as;az;og;or;lr;igandea;astelehena;asteartea;asteazkena;osteguna;ostirala;larunbata;",
            "",
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;leden;únor;březen;duben;květen;červen;červenec;srpen;září;říjen;listopad;prosinec;ne;po;út;st;čt;pá;so;neděle;pondělí;úterý;středa;čtvrtek;pátek;sobota;",
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;januar;februar;marts;april;maj;juni;juli;august;september;oktober;november;december;sø;ma;ti;on;to;fr;lø;søndag;mandag;tirsdag;onsdag;torsdag;fredag;lørdag;",
            "jan;feb;mrt;apr;mei;jun;jul;aug;sep;okt;nov;dec;januari;februari;maart;april;mei;juni;juli;augustus;september;oktober;november;december;zo;ma;di;wo;do;vr;za;zondag;maandag;dinsdag;woensdag;donderdag;vrijdag;zaterdag;",
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;",
            "jaan;veebr;märts;apr;mai;juuni;juuli;aug;sept;okt;nov;dets;jaanuar;veebruar;märts;aprill;mai;juuni;juuli;august;september;oktoober;november;detsember;P;E;T;K;N;R;L;pühapäev;esmaspäev;teisipäev;kolmapäev;neljapäev;reede;laupäev;",
            "",
            "janv;févr;mars;avr;mai;juin;juil;août;sept;oct;nov;déc;janvier;février;mars;avril;mai;juin;juillet;août;septembre;octobre;novembre;décembre;dim;lun;mar;mer;jeu;ven;sam;dimanche;lundi;mardi;mercredi;jeudi;vendredi;samedi;",
            "Jan;Feb;Mrz;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;Januar;Februar;März;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            "Jän;Feb;Mär;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;Jänner;Februar;März;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            "Ιαν;Φεβ;Μαρ;Απρ;Μαϊ;Ιουν;Ιουλ;Αυγ;Σεπ;Οκτ;Νοε;Δεκ;Ιανουαρίου;Φεβρουαρίου;Μαρτίου;Απριλίου;Μαΐου;Ιουνίου;Ιουλίου;Αυγούστου;Σεπτεμβρίου;Οκτωβρίου;Νοεμβρίου;Δεκεμβρίου;Κυρ;Δευ;Τρι;Τετ;Πεμ;Παρ;Σαβ;Κυριακή;Δευτέρα;Τρίτη;Τετάρτη;Πέμπτη;Παρασκευή;Σάββατο;",
            "jan;febr;márc;ápr;máj;jún;júl;aug;szept;okt;nov;dec;január;február;március;április;május;június;július;augusztus;szeptember;október;november;december;V;H;K;Sze;Cs;P;Szo;vasárnap;hétfő;kedd;szerda;csütörtök;péntek;szombat;",
            "gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic;gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre;dom;lun;mar;mer;gio;ven;sab;domenica;lunedì;martedì;mercoledì;giovedì;venerdì;sabato;",
            "jan;feb;mar;apr;mai;jun;jul;aug;sep;okt;nov;des;januar;februar;mars;april;mai;juni;juli;august;september;oktober;november;desember;sø;ma;ti;on;to;fr;lø;søndag;mandag;tirsdag;onsdag;torsdag;fredag;lørdag;",
            "",
            "jan;fev;mar;abr;mai;jun;jul;ago;set;out;nov;dez;janeiro;fevereiro;março;abril;maio;junho;julho;agosto;setembro;outubro;novembro;dezembro;dom;seg;ter;qua;qui;sex;sáb;domingo;segunda-feira;terça-feira;quarta-feira;quinta-feira;sexta-feira;sábado;",
            "Jan;Fev;Mar;Abr;Mai;Jun;Jul;Ago;Set;Out;Nov;Dez;Janeiro;Fevereiro;Março;Abril;Maio;Junho;Julho;Agosto;Setembro;Outubro;Novembro;Dezembro;dom;seg;ter;qua;qui;sex;sáb;" +
            "domingo;segunda-feira;terça-feira;quarta-feira;quinta-feira;sexta-feira;sábado;",
            "ian;feb;mar;apr;mai;iun;iul;aug;sep;oct;nov;dec;ianuarie;februarie;martie;aprilie;mai;iunie;iulie;august;septembrie;octombrie;noiembrie;decembrie;D;L;Ma;Mi;J;V;S;duminică;luni;marţi;miercuri;joi;vineri;sâmbătă;",
            "янв;фев;мар;апр;май;июн;июл;авг;сен;окт;ноя;дек;Январь;Февраль;Март;Апрель;Май;Июнь;Июль;Август;Сентябрь;Октябрь;Ноябрь;Декабрь;Вс;Пн;Вт;Ср;Чт;Пт;Сб;воскресенье;понедельник;вторник;среда;четверг;пятница;суббота;",
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;január;február;marec;apríl;máj;jún;júl;august;september;október;november;december;ne;po;ut;st;št;pi;so;nedeľa;pondelok;utorok;streda;štvrtok;piatok;sobota;",
            "jan;feb;mar;apr;maj;jun;jul;avg;sep;okt;nov;dec;januar;februar;marec;april;maj;junij;julij;avgust;september;oktober;november;december;ned;pon;tor;sre;čet;pet;sob;nedelja;ponedeljek;torek;sreda;četrtek;petek;sobota;",
            "Ene;Feb;Mar;Abr;May;Jun;Jul;Ago;Sep;Oct;Nov;Dic;Enero;Febrero;Marzo;Abril;Mayo;Junio;Julio;Agosto;Septiembre;Octubre;Noviembre;Diciembre;Dom;Lun;Mar;Mié;Jue;Vie;Sáb;Domingo;Lunes;Martes;Miércoles;Jueves;Viernes;Sábado;",
            "ene;feb;mar;abr;may;jun;jul;ago;sep;oct;nov;dic;enero;febrero;marzo;abril;mayo;junio;julio;agosto;septiembre;octubre;noviembre;diciembre;dom;lun;mar;mié;jue;vie;sáb;domingo;lunes;martes;miércoles;jueves;viernes;sábado;",
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;januari;februari;mars;april;maj;juni;juli;augusti;september;oktober;november;december;sö;må;ti;on;to;fr;lö;söndag;måndag;tisdag;onsdag;torsdag;fredag;lördag;",
            "ม.ค.;ก.พ.;มี.ค.;เม.ย.;พ.ค.;มิ.ย.;ก.ค.;ส.ค.;ก.ย.;ต.ค.;พ.ย.;ธ.ค.;มกราคม;กุมภาพันธ์;มีนาคม;เมษายน;พฤษภาคม;มิถุนายน;กรกฎาคม;สิงหาคม;กันยายน;ตุลาคม;พฤศจิกายน;ธันวาคม;อา.;จ.;อ.;พ.;พฤ.;ศ.;ส.;อาทิตย์;จันทร์;อังคาร;พุธ;พฤหัสบดี;ศุกร์;เสาร์;",
            "Oca;Şub;Mar;Nis;May;Haz;Tem;Ağu;Eyl;Eki;Kas;Ara;Ocak;Şubat;Mart;Nisan;Mayıs;Haziran;Temmuz;Ağustos;Eylül;Ekim;Kasım;Aralık;Paz;Pzt;Sal;Çar;Per;Cum;Cmt;Pazar;Pazartesi;Salı;Çarşamba;Perşembe;Cuma;Cumartesi;",
    };

    static Locale defaultLocale = Locale.getDefault();
    private ObjectCache cache = null;
    private ObjectCache secondCache = null;
}
