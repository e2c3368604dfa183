/*
 * Translates fixed English interface text into eight languages and returns the text for a
 * requested language code. One shared map is filled once by the static initializer. It keys each
 * row by its exact English text and holds an array of eight strings in the column order en, de,
 * es, fr, zh, hi, bn, id. The lookup method turns a language code into a column index and reads
 * that slot from the key's row. An unlisted code falls back to English, and an unlisted key comes
 * back as the key itself. Texts containing %s or %% come back as unfilled java.util.Formatter
 * templates.
 */
package ai.pearl.arm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so nothing depends on an instance. The lookup works in three steps: "in"
 * is rewritten to "id" so both codes select column 7; the code's position in an eight-item list,
 * rebuilt by Arrays.asList on every call, becomes the index, where indexOf gives -1 for an absent
 * code and Math.max lifts it to 0; then the key's row is read, or the key returned when no row
 * exists. Traces: ("fr","Logs") gives index 3 and "Journaux"; ("in","Stop") gives 7 and
 * "Hentikan"; ("pt","Stop") gives -1, then 0, and "Stop"; ("de","Nope") finds no row and returns
 * "Nope".
 */
final class UiCatalog {
  /**
   * Each value array must hold eight entries in the same order as the code list in the lookup
   * method. A shorter row would make that lookup throw ArrayIndexOutOfBoundsException for the
   * languages past its end. Index 0 repeats the key, so an English result equals the key whether
   * or not a row exists. The map and its arrays are mutable and visible to the whole package, and
   * a second put with an existing key replaces that row for every later lookup. The JVM completes
   * this static initialization before the lookup can run on any thread.
   */
  static final Map<String, String[]> ROWS = new HashMap<>();
  static {
    // Codes are compared with equals, so the language argument must be a bare lowercase two-letter
    // code. "de" selects column 1 and returns "Protokolle", while "DE", "de-DE" or "de_DE" match
    // nothing and fall back to "Logs". A null language throws NullPointerException at lang.equals
    // before any row is read. "bn" selects column 6 and gives "লগ".
    ROWS.put("Logs", new String[]{"Logs","Protokolle","Registros","Journaux","日志","लॉग","লগ","Log"});
    // Keys are matched by exact String equality in the HashMap, so "Export logs" and "Logs" are
    // unrelated rows. A request for "Export Logs" with a capital L, or with a trailing space,
    // finds no row; the key text then comes back unchanged, and the screen shows English with no
    // error raised.
    ROWS.put("Export logs", new String[]{"Export logs","Protokolle exportieren","Exportar registros","Exporter les logs","导出日志","लॉग निर्यात करें","লগ রপ্তানি","Ekspor log"});
    // The German slot repeats the English word, yet it is still filled. The lookup indexes the
    // array directly and never skips to a neighbouring column, so every position needs its own
    // string even when two languages agree.
    ROWS.put("Details", new String[]{"Details","Details","Detalles","Détails","详情","विवरण","বিস্তারিত","Detail"});
    ROWS.put("Advanced settings", new String[]{"Advanced settings","Erweiterte Einstellungen","Ajustes avanzados","Réglages avancés","高级设置","उन्नत सेटिंग","উন্নত সেটিংস","Pengaturan lanjutan"});
    // The figure 10 is fixed text inside the key, not a placeholder, so this row serves only that
    // one duration. The Bengali slot writes it with Bengali digits, and the Chinese slot writes it
    // without spaces.
    ROWS.put("Last 10 minutes", new String[]{"Last 10 minutes","Letzte 10 Minuten","Últimos 10 minutos","10 dernières minutes","最近10分钟","पिछले 10 मिनट","গত ১০ মিনিট","10 menit terakhir"});
    // The German and Spanish slots here match those of the "Update" row, so several keys can map
    // to the same text. Shown text therefore cannot be turned back into a unique key; code that
    // needs the key must keep the English string it looked up.
    ROWS.put("Refresh", new String[]{"Refresh","Aktualisieren","Actualizar","Actualiser","刷新","रीफ़्रेश","রিফ্রেশ","Segarkan"});
    // "Logs saved" and "Report saved" are separate keys with separate translations. Neither row
    // refers to the other, so which one appears depends only on the key passed in.
    ROWS.put("Logs saved", new String[]{"Logs saved","Protokolle gespeichert","Registros guardados","Logs enregistrés","日志已保存","लॉग सहेजे गए","লগ সংরক্ষিত","Log disimpan"});
    ROWS.put("Settings", new String[]{"Settings","Einstellungen","Ajustes","Paramètres","设置","सेटिंग","সেটিংস","Pengaturan"});
    // Short one-word keys are still whole-string matches: "start" or "Start " misses this row and
    // returns the argument itself.
    ROWS.put("Start", new String[]{"Start","Starten","Iniciar","Démarrer","开始","शुरू करें","শুরু করুন","Mulai"});
    // "Stop", "Stopped" and "Stopping" are three distinct keys. The lookup never trims or stems a
    // word, so each form needs its own row and returns only its own translations.
    ROWS.put("Stop", new String[]{"Stop","Stoppen","Detener","Arrêter","停止","रोकें","বন্ধ করুন","Hentikan"});
    ROWS.put("Ready to start", new String[]{"Ready to start","Startbereit","Listo para iniciar","Prêt à démarrer","准备开始","शुरू करने के लिए तैयार","শুরু করার জন্য প্রস্তুত","Siap memulai"});
    ROWS.put("Mining engine", new String[]{"Mining engine","Mining-Modus","Motor de minería","Moteur de minage","挖矿引擎","माइनिंग इंजन","মাইনিং ইঞ্জিন","Mesin penambangan"});
    // The singular and plural keys differ only by a final "s", yet the Chinese, Hindi and Bengali
    // slots of both rows hold the same text. For those three languages, either key yields an
    // identical string.
    ROWS.put("Mining engines", new String[]{"Mining engines","Mining-Modi","Motores de minería","Moteurs de minage","挖矿引擎","माइनिंग इंजन","মাইনিং ইঞ্জিন","Mesin penambangan"});
    // The German and French slots keep the English word "Worker" inside the translation. The
    // lookup returns each slot exactly as stored, so the shown word is whatever this array holds.
    ROWS.put("Worker name", new String[]{"Worker name","Worker-Name","Nombre del equipo","Nom du worker","矿工名称","वर्कर का नाम","ওয়ার্কারের নাম","Nama worker"});
    ROWS.put("Session report", new String[]{"Session report","Sitzungsbericht","Informe de sesión","Bilan de session","会话报告","सत्र रिपोर्ट","সেশনের প্রতিবেদন","Laporan sesi"});
    ROWS.put("Your shares found", new String[]{"Your shares found","Gefundene Shares","Shares encontradas","Vos shares trouvées","您找到的份额","आपके मिले शेयर","আপনার পাওয়া শেয়ার","Share ditemukan"});
    ROWS.put("Your accepted shares", new String[]{"Your accepted shares","Akzeptierte Shares","Shares aceptadas","Vos shares acceptées","您接受的份额","आपके स्वीकृत शेयर","আপনার গৃহীত শেয়ার","Share diterima"});
    ROWS.put("Session finished", new String[]{"Session finished","Sitzung beendet","Sesión finalizada","Session terminée","会话已结束","सत्र समाप्त","সেশন শেষ","Sesi selesai"});
    ROWS.put("Language", new String[]{"Language","Sprache","Idioma","Langue","语言","भाषा","ভাষা","Bahasa"});
    // The slash and the spaces around it are part of the key, so "Automatic/System" without spaces
    // finds no row. "Automatic" on its own, a few rows down, is a separate key with shorter
    // translations.
    ROWS.put("Automatic / System", new String[]{"Automatic / System","Automatisch / System","Automático / Sistema","Automatique / Système","自动 / 跟随系统","स्वचालित / सिस्टम","স্বয়ংক্রিয় / সিস্টেম","Otomatis / Sistem"});
    ROWS.put("Wallet address", new String[]{"Wallet address","Wallet-Adresse","Dirección de la cartera","Adresse du portefeuille","钱包地址","वॉलेट का पता","ওয়ালেটের ঠিকানা","Alamat dompet"});
    // The German, Spanish, French and Indonesian slots all equal the key; only the Chinese, Hindi
    // and Bengali slots differ. Even so, all eight slots must be present for the direct index to
    // work.
    ROWS.put("Pool", new String[]{"Pool","Pool","Pool","Pool","矿池","पूल","পুল","Pool"});
    ROWS.put("Duration", new String[]{"Duration","Dauer","Duración","Durée","时长","अवधि","সময়কাল","Durasi"});
    ROWS.put("Session duration", new String[]{"Session duration","Sitzungsdauer","Duración de la sesión","Durée de la session","会话时长","सत्र की अवधि","সেশনের সময়কাল","Durasi sesi"});
    ROWS.put("Automatic", new String[]{"Automatic","Automatisch","Automático","Automatique","自动","स्वचालित","স্বয়ংক্রিয়","Otomatis"});
    ROWS.put("Always", new String[]{"Always","Unbegrenzt","Siempre","En continu","持续运行","हमेशा","সবসময়","Tanpa batas"});
    // Only the counts 1, 2, 5, 10 and 30 have rows in this group. A lookup such as "15 minutes"
    // has no row and returns its own English text in every language, because each text is a whole
    // string rather than a number plus a unit.
    ROWS.put("1 minute", new String[]{"1 minute","1 Minute","1 minuto","1 minute","1分钟","1 मिनट","১ মিনিট","1 menit"});
    ROWS.put("2 minutes", new String[]{"2 minutes","2 Minuten","2 minutos","2 minutes","2分钟","2 मिनट","২ মিনিট","2 menit"});
    ROWS.put("5 minutes", new String[]{"5 minutes","5 Minuten","5 minutos","5 minutes","5分钟","5 मिनट","৫ মিনিট","5 menit"});
    ROWS.put("10 minutes", new String[]{"10 minutes","10 Minuten","10 minutos","10 minutes","10分钟","10 मिनट","১০ মিনিট","10 menit"});
    // Every slot in this duration group puts the number before the unit, so the English word order
    // holds in all eight languages.
    ROWS.put("30 minutes", new String[]{"30 minutes","30 Minuten","30 minutos","30 minutes","30分钟","30 मिनट","৩০ মিনিট","30 menit"});

    // Profile selector labels and details.
    ROWS.put("Priority", new String[]{"Priority","Priorität","Prioridad","Priorité","优先级","प्राथमिकता","অগ্রাধিকার","Prioritas"});
    ROWS.put("Maximum hashrate", new String[]{"Maximum hashrate","Maximale Hashrate","Máxima tasa de hash","Puissance maximale","最高算力","अधिकतम हैशरेट","সর্বোচ্চ হ্যাশরেট","Hashrate maksimum"});
    ROWS.put("Balanced", new String[]{"Balanced","Ausgeglichen","Equilibrado","Équilibré","均衡","संतुलित","ভারসাম্যপূর্ণ","Seimbang"});
    ROWS.put("CPU workers", new String[]{"CPU workers","CPU-Worker","Hilos de CPU","Cœurs CPU","CPU线程","CPU वर्कर","CPU ওয়ার্কার","Thread CPU"});
    // The separator is the middle dot U+00B7 with a space on each side. A key typed with a period,
    // hyphen or bullet character is a different string and falls back to itself in every language.
    ROWS.put("Automatic · best hashrate", new String[]{"Automatic · best hashrate","Automatisch · beste Hashrate","Automático · mejor rendimiento","Automatique · meilleure puissance","自动 · 最佳算力","स्वचालित · सर्वश्रेष्ठ हैशरेट","স্বয়ংক্রিয় · সেরা হ্যাশরেট","Otomatis · hashrate terbaik"});
    // This key matches the previous one up to the word after "best", but the HashMap treats them
    // as unrelated rows with independent translations.
    ROWS.put("Automatic · best tested engine", new String[]{"Automatic · best tested engine","Automatisch · beste getestete Option","Automático · mejor opción probada","Automatique · meilleure option testée","自动 · 最佳已测方案","स्वचालित · सर्वश्रेष्ठ परीक्षित विकल्प","স্বয়ংক্রিয় · সেরা পরীক্ষিত বিকল্প","Otomatis · opsi terbaik teruji"});
    // The Chinese slot wraps the word in full-width parentheses, while the other slots use ASCII
    // ones. Only the key must match exactly; the stored texts are just returned, so they may use
    // any characters.
    ROWS.put("Hexagon (experimental)", new String[]{"Hexagon (experimental)","Hexagon (experimentell)","Hexagon (experimental)","Hexagon (expérimental)","Hexagon（实验性）","Hexagon (प्रायोगिक)","Hexagon (পরীক্ষামূলক)","Hexagon (eksperimental)"});
    // The row comes back as a template: get("fr", key) yields "Automatique · %s cœurs", and
    // String.format on it with "6" gives "Automatique · 6 cœurs". The lookup must happen before
    // formatting. The formatted English "Automatic · 6 cores" is not a key, so it would come back
    // untranslated.
    ROWS.put("Automatic · %s cores", new String[]{"Automatic · %s cores","Automatisch · %s Kerne","Automático · %s núcleos","Automatique · %s cœurs","自动 · %s核心","स्वचालित · %s कोर","স্বয়ংক্রিয় · %s কোর","Otomatis · %s inti"});
    // The trailing period is part of the key, so the same sentence without it misses. The French
    // slot puts a space before the colon; nothing in the lookup normalises punctuation on either
    // side.
    ROWS.put("Automatic: best measured profile for this phone.", new String[]{"Automatic: best measured profile for this phone.","Automatisch: bestes gemessenes Profil für dieses Telefon.","Automático: mejor perfil medido para este teléfono.","Automatique : meilleur profil mesuré pour ce téléphone.","自动：此手机实测最佳配置。","स्वचालित: इस फ़ोन पर मापा गया सर्वश्रेष्ठ प्रोफ़ाइल।","স্বয়ংক্রিয়: এই ফোনে মাপা সেরা প্রোফাইল।","Otomatis: profil terukur terbaik untuk ponsel ini."});
    ROWS.put("Share difficulty (optional)", new String[]{"Share difficulty (optional)","Share-Schwierigkeit (optional)","Dificultad de share (opcional)","Difficulté des résultats (facultatif)","份额难度（可选）","शेयर कठिनाई (वैकल्पिक)","শেয়ারের কঠিনতা (ঐচ্ছিক)","Kesulitan share (opsional)"});
    // "Pool default" here and the longer sentence in the next row are separate keys. A label and
    // its help text each need their own lookup.
    ROWS.put("Pool default", new String[]{"Pool default","Pool-Standard","Valor predeterminado del pool","Valeur du pool","矿池默认值","पूल का डिफ़ॉल्ट","পুলের ডিফল্ট","Default pool"});
    // The two sentences form a single key. The lookup never splits text, so either sentence on its
    // own misses and returns itself.
    ROWS.put("Leave empty for pool default. The pool may override your request.", new String[]{"Leave empty for pool default. The pool may override your request.","Für den Pool-Standard leer lassen. Der Pool kann die Anfrage überschreiben.","Déjalo vacío para usar el valor del pool. El pool puede cambiarlo.","Laisser vide pour utiliser la valeur du pool. Le pool peut ajuster la demande.","留空使用矿池默认值。矿池可能调整您的请求。","पूल के डिफ़ॉल्ट के लिए खाली छोड़ें। पूल अनुरोध बदल सकता है।","পুলের ডিফল্টের জন্য খালি রাখুন। পুল অনুরোধ বদলাতে পারে।","Kosongkan untuk default pool. Pool dapat mengubah permintaan."});

    // Wallet and pool input labels.
    ROWS.put("PEARL or PEARL+NOCK address", new String[]{"PEARL or PEARL+NOCK address","PEARL- oder PEARL+NOCK-Adresse","Dirección PEARL o PEARL+NOCK","Adresse PEARL ou PEARL+NOCK","PEARL或PEARL+NOCK地址","PEARL या PEARL+NOCK पता","PEARL বা PEARL+NOCK ঠিকানা","Alamat PEARL atau PEARL+NOCK"});
    // The uppercase name is stored exactly as written in the key and in every slot. Because
    // matching is case-sensitive, a lowercase form of the name would not select this row.
    ROWS.put("QUANTUS payout address", new String[]{"QUANTUS payout address","QUANTUS-Auszahlungsadresse","Dirección de pago QUANTUS","Adresse de paiement QUANTUS","QUANTUS收款地址","QUANTUS भुगतान पता","QUANTUS পেমেন্ট ঠিকানা","Alamat pembayaran QUANTUS"});
    // This label and the next differ only in the bracketed address form the second adds. Both rows
    // exist side by side, and neither lookup can reach the other's text.
    ROWS.put("Stratum TCP pool (host:port)", new String[]{"Stratum TCP pool (host:port)","Stratum-TCP-Pool (Host:Port)","Pool Stratum TCP (servidor:puerto)","Pool Stratum TCP (hôte:port)","Stratum TCP矿池（主机:端口）","Stratum TCP पूल (होस्ट:पोर्ट)","Stratum TCP পুল (হোস্ট:পোর্ট)","Pool Stratum TCP (host:port)"});
    // Each slot keeps "[IPv6]" and the colons literally, while words such as host and port are
    // translated in some languages. The expected input shape therefore reads the same across the
    // eight texts.
    ROWS.put("Stratum TCP pool (host:port or [IPv6]:port)", new String[]{"Stratum TCP pool (host:port or [IPv6]:port)","Stratum-TCP-Pool (Host:Port oder [IPv6]:Port)","Pool Stratum TCP (servidor:puerto o [IPv6]:puerto)","Pool Stratum TCP (hôte:port ou [IPv6]:port)","Stratum TCP矿池（主机:端口或[IPv6]:端口）","Stratum TCP पूल (होस्ट:पोर्ट या [IPv6]:पोर्ट)","Stratum TCP পুল (হোস্ট:পোর্ট বা [IPv6]:পোর্ট)","Pool Stratum TCP (host:port atau [IPv6]:port)"});

    // Wallet and pool help text.
    ROWS.put("Merge mining: PEARL+NOCK, without a worker suffix. The pool must support NOCK.", new String[]{"Merge mining: PEARL+NOCK, without a worker suffix. The pool must support NOCK.","Merge-Mining: PEARL+NOCK ohne Worker-Suffix. Der Pool muss NOCK unterstützen.","Minería combinada: PEARL+NOCK sin sufijo de equipo. El pool debe admitir NOCK.","Minage combiné : PEARL+NOCK, sans suffixe de worker. Le pool doit accepter NOCK.","合并挖矿：PEARL+NOCK，不含矿工后缀。矿池须支持NOCK。","मर्ज माइनिंग: PEARL+NOCK, बिना वर्कर प्रत्यय। पूल को NOCK समर्थन चाहिए।","মার্জ মাইনিং: PEARL+NOCK, ওয়ার্কার প্রত্যয় ছাড়া। পুলে NOCK সমর্থন লাগবে।","Merge mining: PEARL+NOCK tanpa akhiran worker. Pool harus mendukung NOCK."});
    // The English slot keeps the full two-sentence key, while the other seven slots each hold one
    // shorter sentence. The lookup returns whichever slot the index selects, without comparing
    // slots.
    ROWS.put("QUANTUS uses its own wallet. No PEARL/NOCK addresses or fee ledger are shared.", new String[]{"QUANTUS uses its own wallet. No PEARL/NOCK addresses or fee ledger are shared.","QUANTUS hat eine eigene Wallet und getrennte Gebührenabrechnung.","QUANTUS usa su propia cartera y contabilidad de comisiones.","QUANTUS utilise son propre portefeuille et son propre registre de frais.","QUANTUS使用独立钱包和费用记录。","QUANTUS का वॉलेट और शुल्क लेखा अलग है।","QUANTUS-এর ওয়ালেট ও ফি হিসাব আলাদা।","QUANTUS memakai dompet dan pencatatan biaya tersendiri."});

    // Mining result labels and completed-state notices.
    ROWS.put("Found results", new String[]{"Found results","Gefundene Ergebnisse","Resultados encontrados","Résultats trouvés","找到的结果","मिले परिणाम","পাওয়া ফলাফল","Hasil ditemukan"});
    // "Found results" and "Accepted results" are separate from the "Your shares found" and "Your
    // accepted shares" rows higher up. Each has its own key and translations.
    ROWS.put("Accepted results", new String[]{"Accepted results","Akzeptierte Ergebnisse","Resultados aceptados","Résultats acceptés","已接受的结果","स्वीकृत परिणाम","গৃহীত ফলাফল","Hasil diterima"});
    ROWS.put("Results help", new String[]{"Results help","Ergebnisse erklärt","Ayuda sobre resultados","Comprendre les résultats","结果说明","परिणाम सहायता","ফলাফলের ব্যাখ্যা","Penjelasan hasil"});
    // The French slot uses the typographic apostrophe U+2019. Stored texts may hold any Unicode,
    // since the lookup only returns them and never parses them.
    ROWS.put("A found result meets the mining target. The pool must still verify and accept it.", new String[]{"A found result meets the mining target. The pool must still verify and accept it.","Ein gefundenes Ergebnis erfüllt das Mining-Ziel. Der Pool muss es noch prüfen und akzeptieren.","Un resultado encontrado cumple el objetivo de minería. El pool debe verificarlo y aceptarlo.","Un résultat trouvé respecte la cible de minage. Le pool doit encore le vérifier et l’accepter.","找到的结果满足挖矿目标，仍需矿池验证并接受。","मिला परिणाम माइनिंग लक्ष्य पूरा करता है। पूल को अभी उसे जाँचना और स्वीकार करना है।","পাওয়া ফলাফল মাইনিং লক্ষ্য পূরণ করে। পুলকে এখনও তা যাচাই ও গ্রহণ করতে হবে।","Hasil ditemukan memenuhi target penambangan. Pool masih harus memverifikasi dan menerimanya."});
    ROWS.put("Accepted results have been confirmed by the pool. They are not the same as a paid wallet balance.", new String[]{"Accepted results have been confirmed by the pool. They are not the same as a paid wallet balance.","Akzeptierte Ergebnisse sind vom Pool bestätigt. Sie sind kein bereits ausgezahltes Wallet-Guthaben.","El pool ha confirmado los resultados aceptados. No equivalen a un saldo ya pagado.","Les résultats acceptés sont confirmés par le pool. Ils ne correspondent pas à un solde déjà payé.","已接受的结果已获矿池确认，不等同于已支付的钱包余额。","स्वीकृत परिणाम पूल द्वारा पुष्टि किए गए हैं। वे भुगतान किए गए वॉलेट बैलेंस के बराबर नहीं हैं।","গৃহীত ফলাফল পুল নিশ্চিত করেছে। এগুলো ওয়ালেটে পরিশোধিত ব্যালেন্স নয়।","Hasil diterima telah dikonfirmasi pool. Ini bukan saldo dompet yang sudah dibayarkan."});

    // Mining phase and error labels.
    ROWS.put("Connecting to pool", new String[]{"Connecting to pool","Verbindung zum Pool","Conectando al pool","Connexion au pool","正在连接矿池","पूल से जुड़ रहा है","পুলে সংযোগ হচ্ছে","Menghubungkan ke pool"});
    ROWS.put("Mining in progress", new String[]{"Mining in progress","Mining läuft","Minería en curso","Minage en cours","正在挖矿","माइनिंग चल रही है","মাইনিং চলছে","Penambangan berlangsung"});
    ROWS.put("Reconnecting to pool", new String[]{"Reconnecting to pool","Erneute Pool-Verbindung","Reconectando al pool","Reconnexion au pool","正在重新连接矿池","पूल से दोबारा जुड़ रहा है","পুলে পুনরায় সংযোগ হচ্ছে","Menghubungkan ulang ke pool"});
    ROWS.put("Preparing mining", new String[]{"Preparing mining","Mining wird vorbereitet","Preparando minería","Préparation du minage","正在准备挖矿","माइनिंग की तैयारी","মাইনিং প্রস্তুত হচ্ছে","Menyiapkan penambangan"});
    ROWS.put("Stopped", new String[]{"Stopped","Gestoppt","Detenido","Arrêté","已停止","रुका हुआ","বন্ধ","Dihentikan"});
    ROWS.put("Stopping", new String[]{"Stopping","Wird gestoppt","Deteniendo","Arrêt en cours","正在停止","रुक रहा है","বন্ধ হচ্ছে","Menghentikan"});
    // The colon and the space after it belong to the key. In the French slot, a space also comes
    // before the colon.
    ROWS.put("Paused: high temperature", new String[]{"Paused: high temperature","Pausiert: hohe Temperatur","En pausa: temperatura alta","En pause : température élevée","已暂停：温度过高","रुका हुआ: अधिक तापमान","বিরত: বেশি তাপমাত্রা","Dijeda: suhu tinggi"});
    // "Open Details." repeats the English text of the "Details" row only in wording. The
    // translated sentence and the translated "Details" label are stored apart, so any agreement
    // between them comes from the stored strings alone.
    ROWS.put("Mining error. Open Details.", new String[]{"Mining error. Open Details.","Mining-Fehler. Details öffnen.","Error de minería. Abre Detalles.","Erreur de minage. Ouvre Détails.","挖矿出错。请查看详情。","माइनिंग त्रुटि। विवरण खोलें।","মাইনিং ত্রুটি। বিস্তারিত খুলুন।","Kesalahan penambangan. Buka Detail."});

    // Estimated reward labels.
    ROWS.put("Daily estimate", new String[]{"Daily estimate","Tagesschätzung","Estimación diaria","Estimation par jour","每日估算","दैनिक अनुमान","দৈনিক অনুমান","Perkiraan harian"});
    // One %s placeholder: String.format(get("de","%s/day"), "0.42") gives "0.42/Tag". The
    // placeholder opens every slot, so only the unit text after the slash changes.
    ROWS.put("%s/day", new String[]{"%s/day","%s/Tag","%s/día","%s/jour","%s/天","%s/दिन","%s/দিন","%s/hari"});
    ROWS.put("At your session peak", new String[]{"At your session peak","Bei Ihrer Sitzungs-Spitzenrate","A tu máximo de la sesión","Au pic de votre session","按本次会话峰值","सत्र की अधिकतम गति पर","সেশনের সর্বোচ্চ গতিতে","Pada puncak sesi Anda"});
    ROWS.put("Tap for calculation details", new String[]{"Tap for calculation details","Für Berechnungsdetails antippen","Toca para ver el cálculo","Toucher pour voir le calcul","点击查看计算详情","गणना विवरण के लिए टैप करें","হিসাব দেখতে চাপুন","Ketuk untuk detail perhitungan"});
    ROWS.put("Estimate details", new String[]{"Estimate details","Schätzungsdetails","Detalles de la estimación","Détails de l’estimation","估算详情","अनुमान का विवरण","অনুমানের বিস্তারিত","Detail perkiraan"});
    ROWS.put("Waiting for mining to start", new String[]{"Waiting for mining to start","Warten auf Mining-Start","Esperando el inicio de minería","En attente du démarrage","等待开始挖矿","माइनिंग शुरू होने की प्रतीक्षा","মাইনিং শুরুর অপেক্ষা","Menunggu penambangan dimulai"});
    ROWS.put("Estimate unavailable", new String[]{"Estimate unavailable","Schätzung nicht verfügbar","Estimación no disponible","Estimation indisponible","估算不可用","अनुमान उपलब्ध नहीं","অনুমান অনুপলব্ধ","Perkiraan tidak tersedia"});
    ROWS.put("Source data is out of date", new String[]{"Source data is out of date","Quelldaten sind veraltet","Los datos están desactualizados","Les données sont périmées","数据已过期","स्रोत डेटा पुराना है","উৎসের তথ্য পুরোনো","Data sumber sudah kedaluwarsa"});
    // This row and the fee rows below are independent keys. Showing several of them together takes
    // one lookup per key.
    ROWS.put("Before electricity", new String[]{"Before electricity","Vor Stromkosten","Antes de electricidad","Hors électricité","未扣除电费","बिजली खर्च से पहले","বিদ্যুৎ খরচ বাদ দেওয়ার আগে","Sebelum biaya listrik"});
    ROWS.put("NOCK rewards are not included", new String[]{"NOCK rewards are not included","NOCK-Erträge nicht enthalten","No incluye recompensas NOCK","Récompenses NOCK non incluses","不包含NOCK奖励","NOCK पुरस्कार शामिल नहीं","NOCK পুরস্কার অন্তর্ভুক্ত নয়","Imbalan NOCK tidak termasuk"});
    ROWS.put("After developer and pool fees", new String[]{"After developer and pool fees","Nach Entwickler- und Poolgebühren","Tras comisiones del desarrollador y pool","Après frais développeur et pool","已扣除开发者和矿池费用","डेवलपर और पूल शुल्क के बाद","ডেভেলপার ও পুল ফি বাদের পর","Setelah biaya pengembang dan pool"});
    // The key is one clause with no final period. Adding punctuation at the end changes the key
    // and makes it miss.
    ROWS.put("Custom pool fee is unknown and excluded", new String[]{"Custom pool fee is unknown and excluded","Gebühr des eigenen Pools unbekannt und nicht abgezogen","La comisión del pool personalizado es desconocida y no se descuenta","Frais du pool personnalisé inconnus et non déduits","自定义矿池费率未知，未扣除","कस्टम पूल शुल्क अज्ञात है और घटाया नहीं गया","কাস্টম পুল ফি অজানা এবং বাদ দেওয়া হয়নি","Biaya pool khusus tidak diketahui dan belum dikurangi"});
    // The argument replaces %s: formatting get("fr", key) with "12:00" gives "Données mises à jour
    // : 12:00". The space the French slot puts before its colon is kept.
    ROWS.put("Data updated: %s", new String[]{"Data updated: %s","Datenstand: %s","Datos actualizados: %s","Données mises à jour : %s","数据更新时间：%s","डेटा अपडेट: %s","তথ্য হালনাগাদ: %s","Data diperbarui: %s"});
    // As with the other one-placeholder rows, a lookup with the already formatted text, such as
    // "Peak: 5", finds no row and returns that English text unchanged.
    ROWS.put("Peak: %s", new String[]{"Peak: %s","Spitze: %s","Máximo: %s","Pic : %s","峰值：%s","अधिकतम: %s","সর্বোচ্চ: %s","Puncak: %s"});

    // Disclosure and session summary labels.
    ROWS.put("Pool: %s · Developer fee: %s%%", new String[]{"Pool: %s · Developer fee: %s%%","Pool: %s · Entwicklergebühr: %s%%","Pool: %s · Comisión del desarrollador: %s%%","Pool : %s · Frais développeur : %s%%","矿池：%s · 开发者费率：%s%%","पूल: %s · डेवलपर शुल्क: %s%%","পুল: %s · ডেভেলপার ফি: %s%%","Pool: %s · Biaya pengembang: %s%%"});
    // %% is Formatter's escape for a literal percent sign. This template takes one %s argument,
    // and the "Pool: %s · Developer fee: %s%%" row above it takes two. Formatting this one with
    // "2" gives "Developer fee: 2% of completed work. Network waits are excluded."; shown
    // unformatted, it would read "%s%%" literally.
    ROWS.put("Developer fee: %s%% of completed work. Network waits are excluded.", new String[]{"Developer fee: %s%% of completed work. Network waits are excluded.","Entwicklergebühr: %s%% der abgeschlossenen Arbeit. Netzwerkwartezeiten sind ausgenommen.","Comisión del desarrollador: %s%% del trabajo completado. No incluye esperas de red.","Frais développeur : %s%% du travail effectué. Les attentes réseau sont exclues.","开发者费用为已完成工作的%s%%，不计网络等待时间。","डेवलपर शुल्क: पूरे किए गए काम का %s%%। नेटवर्क प्रतीक्षा शामिल नहीं है।","ডেভেলপার ফি: সম্পন্ন কাজের %s%%। নেটওয়ার্কে অপেক্ষা অন্তর্ভুক্ত নয়।","Biaya pengembang: %s%% dari pekerjaan selesai. Waktu tunggu jaringan tidak dihitung."});
    ROWS.put("Pool: %s", new String[]{"Pool: %s","Pool: %s","Pool: %s","Pool : %s","矿池：%s","पूल: %s","পুল: %s","Pool: %s"});
    // The German, French and Indonesian slots keep "Worker"; the value after the colon comes only
    // from the formatting argument.
    ROWS.put("Worker: %s", new String[]{"Worker: %s","Worker: %s","Equipo: %s","Worker : %s","矿工：%s","वर्कर: %s","ওয়ার্কার: %s","Worker: %s"});
    ROWS.put("Duration: %s", new String[]{"Duration: %s","Dauer: %s","Duración: %s","Durée : %s","时长：%s","अवधि: %s","সময়কাল: %s","Durasi: %s"});
    // With one %s, a formatted count such as "1500" appears as given. The lookup does not format
    // numbers for the chosen language.
    ROWS.put("Calculations: %s", new String[]{"Calculations: %s","Berechnungen: %s","Cálculos: %s","Calculs : %s","计算次数：%s","गणनाएँ: %s","গণনা: %s","Perhitungan: %s"});
    // The three %s placeholders are filled left to right. Every slot keeps the submitted,
    // rejected, pending order of the key, so one argument list in that order fills all eight
    // languages. Formatting the English template with "12", "1", "2" gives "Submitted: 12 ·
    // rejected: 1 · pending: 2".
    ROWS.put("Submitted: %s · rejected: %s · pending: %s", new String[]{"Submitted: %s · rejected: %s · pending: %s","Gesendet: %s · abgelehnt: %s · ausstehend: %s","Enviados: %s · rechazados: %s · pendientes: %s","Envoyés : %s · rejetés : %s · en attente : %s","已提交：%s · 已拒绝：%s · 待确认：%s","भेजे: %s · अस्वीकृत: %s · लंबित: %s","জমা: %s · বাতিল: %s · অপেক্ষমাণ: %s","Dikirim: %s · ditolak: %s · tertunda: %s"});
    ROWS.put("Accepted developer results: %s", new String[]{"Accepted developer results: %s","Akzeptierte Entwickler-Ergebnisse: %s","Resultados del desarrollador aceptados: %s","Résultats développeur acceptés : %s","已接受的开发者结果：%s","स्वीकृत डेवलपर परिणाम: %s","গৃহীত ডেভেলপার ফলাফল: %s","Hasil pengembang diterima: %s"});

    // Shared dialog buttons.
    ROWS.put("Close", new String[]{"Close","Schließen","Cerrar","Fermer","关闭","बंद करें","বন্ধ করুন","Tutup"});
    // "Close" and "Stop" hold the same Bengali text, so identical button labels can come from
    // different keys, and a shown label does not identify its key.
    ROWS.put("Save", new String[]{"Save","Speichern","Guardar","Enregistrer","保存","सहेजें","সংরক্ষণ","Simpan"});
    // "Cancel", "Cancel download" and "Cancel test" are three keys. The lookup does no prefix
    // matching, so each combined label needs its own row.
    ROWS.put("Cancel", new String[]{"Cancel","Abbrechen","Cancelar","Annuler","取消","रद्द करें","বাতিল","Batal"});
    ROWS.put("Technical data", new String[]{"Technical data","Technische Daten","Datos técnicos","Données techniques","技术数据","तकनीकी डेटा","প্রযুক্তিগত তথ্য","Data teknis"});

    // Log export and diagnostics file operations.
    ROWS.put("Report saved", new String[]{"Report saved","Bericht gespeichert","Informe guardado","Bilan enregistré","报告已保存","रिपोर्ट सहेजी गई","প্রতিবেদন সংরক্ষিত","Laporan disimpan"});
    // "Could not save logs" and "Unable to save" give different texts. Nothing in the lookup links
    // them; which one appears depends only on the key passed in.
    ROWS.put("Could not save logs", new String[]{"Could not save logs","Protokolle konnten nicht gespeichert werden","No se pudieron guardar los registros","Impossible d’enregistrer les logs","无法保存日志","लॉग सहेजे नहीं जा सके","লগ সংরক্ষণ করা যায়নি","Tidak dapat menyimpan log"});
    ROWS.put("Logs unavailable", new String[]{"Logs unavailable","Protokolle nicht verfügbar","Registros no disponibles","Logs indisponibles","日志不可用","लॉग उपलब्ध नहीं","লগ অনুপলব্ধ","Log tidak tersedia"});
    ROWS.put("File picker unavailable", new String[]{"File picker unavailable","Dateiauswahl nicht verfügbar","Selector de archivos no disponible","Sélecteur de fichiers indisponible","文件选择器不可用","फ़ाइल चयन उपलब्ध नहीं","ফাইল বাছাই অনুপলব্ধ","Pemilih berkas tidak tersedia"});
    ROWS.put("No browser available", new String[]{"No browser available","Kein Browser verfügbar","No hay navegador disponible","Aucun navigateur disponible","没有可用浏览器","ब्राउज़र उपलब्ध नहीं","ব্রাউজার অনুপলব্ধ","Browser tidak tersedia"});
    ROWS.put("Unable to save", new String[]{"Unable to save","Speichern nicht möglich","No se puede guardar","Enregistrement impossible","无法保存","सहेजना संभव नहीं","সংরক্ষণ সম্ভব নয়","Tidak dapat menyimpan"});

    // App update panel title and actions.
    ROWS.put("App updates", new String[]{"App updates","App-Updates","Actualizaciones","Mises à jour","应用更新","ऐप अपडेट","অ্যাপ আপডেট","Pembaruan aplikasi"});
    ROWS.put("Check for updates", new String[]{"Check for updates","Nach Updates suchen","Buscar actualizaciones","Rechercher une mise à jour","检查更新","अपडेट जाँचें","আপডেট দেখুন","Periksa pembaruan"});
    // The German slot equals that of "Refresh", and the Spanish slot equals it too, so two
    // distinct keys render alike in those languages.
    ROWS.put("Update", new String[]{"Update","Aktualisieren","Actualizar","Mettre à jour","更新","अपडेट करें","আপডেট করুন","Perbarui"});
    ROWS.put("Install update", new String[]{"Install update","Update installieren","Instalar actualización","Installer la mise à jour","安装更新","अपडेट इंस्टॉल करें","আপডেট ইনস্টল করুন","Pasang pembaruan"});
    ROWS.put("Cancel download", new String[]{"Cancel download","Download abbrechen","Cancelar descarga","Annuler le téléchargement","取消下载","डाउनलोड रद्द करें","ডাউনলোড বাতিল","Batalkan unduhan"});
    // The version text comes only through the argument: formatting get("hi", key) with "x" gives
    // "इंस्टॉल संस्करण: x".
    ROWS.put("Installed version: %s", new String[]{"Installed version: %s","Installierte Version: %s","Versión instalada: %s","Version installée : %s","已安装版本：%s","इंस्टॉल संस्करण: %s","ইনস্টল করা সংস্করণ: %s","Versi terpasang: %s"});
    // The placeholder sits inside parentheses in every slot, including the full-width ones in
    // Chinese. Whatever the argument holds lands between them unchanged.
    ROWS.put("Download update (%s)", new String[]{"Download update (%s)","Update herunterladen (%s)","Descargar actualización (%s)","Télécharger la mise à jour (%s)","下载更新（%s）","अपडेट डाउनलोड करें (%s)","আপডেট ডাউনলোড করুন (%s)","Unduh pembaruan (%s)"});
    ROWS.put("Downloading update: %s", new String[]{"Downloading update: %s","Update wird geladen: %s","Descargando actualización: %s","Téléchargement : %s","正在下载更新：%s","अपडेट डाउनलोड: %s","আপডেট ডাউনলোড: %s","Mengunduh pembaruan: %s"});
    ROWS.put("Update available: %s", new String[]{"Update available: %s","Update verfügbar: %s","Actualización disponible: %s","Mise à jour disponible : %s","有可用更新：%s","अपडेट उपलब्ध: %s","আপডেট আছে: %s","Pembaruan tersedia: %s"});

    // App update status messages without dynamic values.
    ROWS.put("Check Northwind for a newer build.", new String[]{"Check Northwind for a newer build.","Bei Northwind nach neuer Version suchen.","Busca una versión nueva en Northwind.","Rechercher une version plus récente sur Northwind.","在Northwind检查新版本。","Northwind पर नया संस्करण जाँचें।","Northwind-এ নতুন সংস্করণ দেখুন।","Periksa versi baru di Northwind."});
    // The key ends with three ASCII full stops, and so does the English slot. The German through
    // Indonesian slots end with the single ellipsis character U+2026. A lookup must use the three
    // dots; "…" in the key would miss.
    ROWS.put("Checking Northwind...", new String[]{"Checking Northwind...","Northwind wird geprüft…","Consultando Northwind…","Vérification sur Northwind…","正在检查Northwind…","Northwind जाँचा जा रहा है…","Northwind যাচাই হচ্ছে…","Memeriksa Northwind…"});
    ROWS.put("You have the latest compatible build.", new String[]{"You have the latest compatible build.","Die neueste kompatible Version ist installiert.","Tienes la última versión compatible.","La dernière version compatible est installée.","已安装最新兼容版本。","नवीनतम संगत संस्करण इंस्टॉल है।","সর্বশেষ সামঞ্জস্যপূর্ণ সংস্করণ আছে।","Versi kompatibel terbaru sudah terpasang."});
    ROWS.put("Update downloaded. Tap Install update.", new String[]{"Update downloaded. Tap Install update.","Update geladen. Auf Installieren tippen.","Actualización descargada. Toca Instalar.","Mise à jour téléchargée. Toucher Installer.","更新已下载。点击安装更新。","अपडेट डाउनलोड है। इंस्टॉल करें दबाएँ।","আপডেট ডাউনলোড হয়েছে। ইনস্টল করুন চাপুন।","Pembaruan diunduh. Ketuk Pasang pembaruan."});
    ROWS.put("Update verified. Tap Install update. Mining will stop before installation.", new String[]{"Update verified. Tap Install update. Mining will stop before installation.","Update geprüft. Zum Installieren tippen. Mining wird vorher gestoppt.","Actualización verificada. Toca Instalar. La minería se detendrá antes.","Mise à jour vérifiée. Toucher Installer. Le minage s’arrêtera avant l’installation.","更新已验证。点击安装，安装前将停止挖矿。","अपडेट सत्यापित है। इंस्टॉल करें दबाएँ। इंस्टॉल से पहले माइनिंग रुकेगी।","আপডেট যাচাই হয়েছে। ইনস্টল করুন চাপুন। আগে মাইনিং বন্ধ হবে।","Pembaruan terverifikasi. Ketuk Pasang. Penambangan berhenti sebelum pemasangan."});
    ROWS.put("Could not check for updates. Check your connection and try again.", new String[]{"Could not check for updates. Check your connection and try again.","Updates konnten nicht geprüft werden. Verbindung prüfen und erneut versuchen.","No se pudieron buscar actualizaciones. Revisa la conexión e inténtalo de nuevo.","Vérification impossible. Vérifier la connexion et réessayer.","无法检查更新。请检查网络后重试。","अपडेट जाँच विफल। कनेक्शन जाँचकर फिर कोशिश करें।","আপডেট যাচাই হয়নি। সংযোগ দেখে আবার চেষ্টা করুন।","Tidak dapat memeriksa pembaruan. Periksa koneksi dan coba lagi."});
    // Two short sentences form one key. As elsewhere, a lookup of either sentence alone returns
    // itself in English.
    ROWS.put("Download cancelled. You can retry.", new String[]{"Download cancelled. You can retry.","Download abgebrochen. Erneuter Versuch möglich.","Descarga cancelada. Puedes reintentar.","Téléchargement annulé. Vous pouvez réessayer.","下载已取消，可以重试。","डाउनलोड रद्द हुआ। फिर कोशिश कर सकते हैं।","ডাউনলোড বাতিল হয়েছে। আবার চেষ্টা করতে পারেন।","Unduhan dibatalkan. Anda dapat mencoba lagi."});
    // This row has the same ellipsis split as the earlier checking row: three dots in the key and
    // English slot, U+2026 in the other seven.
    ROWS.put("Cancelling download...", new String[]{"Cancelling download...","Download wird abgebrochen…","Cancelando descarga…","Annulation du téléchargement…","正在取消下载…","डाउनलोड रद्द हो रहा है…","ডাউনলোড বাতিল হচ্ছে…","Membatalkan unduhan…"});
    ROWS.put("Update failed. See logs for details.", new String[]{"Update failed. See logs for details.","Update fehlgeschlagen. Details in den Protokollen.","Falló la actualización. Consulta los registros.","Échec de la mise à jour. Consulter les logs.","更新失败，请查看日志。","अपडेट विफल। विवरण लॉग में देखें।","আপডেট ব্যর্থ। লগে বিস্তারিত দেখুন।","Pembaruan gagal. Lihat log untuk detail."});

    // App update guidance messages.
    ROWS.put("Finish diagnostics before installing an update.", new String[]{"Finish diagnostics before installing an update.","Diagnose vor dem Update beenden.","Finaliza el diagnóstico antes de actualizar.","Terminer les diagnostics avant la mise à jour.","请先结束诊断再安装更新。","अपडेट से पहले जाँच पूरी करें।","আপডেটের আগে পরীক্ষা শেষ করুন।","Selesaikan diagnostik sebelum memperbarui."});
    ROWS.put("Allow updates from this app, then return here.", new String[]{"Allow updates from this app, then return here.","Updates von dieser App erlauben, dann zurückkehren.","Permite actualizaciones de esta app y vuelve aquí.","Autoriser les mises à jour depuis cette application, puis revenir ici.","允许此应用安装更新，然后返回。","इस ऐप से अपडेट की अनुमति देकर वापस आएँ।","এই অ্যাপ থেকে আপডেটের অনুমতি দিয়ে ফিরে আসুন।","Izinkan pembaruan dari aplikasi ini, lalu kembali."});
    // "Android" stays untranslated in all eight slots as a proper name. Only the surrounding
    // instruction changes.
    ROWS.put("Open Android Settings and allow this app to install updates.", new String[]{"Open Android Settings and allow this app to install updates.","In Android-Einstellungen Installationen dieser App erlauben.","Abre los ajustes de Android y permite instalaciones desde esta app.","Ouvrir les paramètres Android et autoriser cette application à installer des mises à jour.","请在Android设置中允许此应用安装更新。","Android सेटिंग में इस ऐप से अपडेट इंस्टॉल करने दें।","Android সেটিংসে এই অ্যাপ থেকে আপডেট ইনস্টলের অনুমতি দিন।","Buka Setelan Android dan izinkan aplikasi memasang pembaruan."});
    // This is another key ending in three ASCII dots, while the seven translations end in U+2026.
    ROWS.put("Stopping mining before installation...", new String[]{"Stopping mining before installation...","Mining wird vor Installation gestoppt…","Deteniendo minería antes de instalar…","Arrêt du minage avant l’installation…","安装前正在停止挖矿…","इंस्टॉल से पहले माइनिंग रुक रही है…","ইনস্টলের আগে মাইনিং বন্ধ হচ্ছে…","Menghentikan penambangan sebelum pemasangan…"});
    ROWS.put("Confirm the update in Android. Your settings are kept.", new String[]{"Confirm the update in Android. Your settings are kept.","Update in Android bestätigen. Einstellungen bleiben erhalten.","Confirma la actualización en Android. Se conservan los ajustes.","Confirmer la mise à jour dans Android. Les réglages sont conservés.","请在Android中确认更新，设置会保留。","Android में अपडेट की पुष्टि करें। सेटिंग सुरक्षित रहेंगी।","Android-এ আপডেট নিশ্চিত করুন। সেটিংস থাকবে।","Konfirmasi pembaruan di Android. Pengaturan dipertahankan."});
    // This row and the two similar "Tap Install update" rows near the end of the block are
    // separate keys, even though each ends by asking for a retry.
    ROWS.put("Installation permission was not granted. Tap Install update to retry.", new String[]{"Installation permission was not granted. Tap Install update to retry.","Installationsberechtigung fehlt. Zum Wiederholen auf Installieren tippen.","No se concedió permiso de instalación. Toca Instalar para reintentar.","Autorisation d’installation refusée. Toucher Installer pour réessayer.","未授予安装权限，请点击安装更新重试。","इंस्टॉल अनुमति नहीं मिली। फिर इंस्टॉल करें दबाएँ।","ইনস্টল অনুমতি মেলেনি। আবার ইনস্টল করুন চাপুন।","Izin pemasangan belum diberikan. Ketuk Pasang untuk mencoba lagi."});

    // Generic settings guidance.
    ROWS.put("Please check your settings.", new String[]{"Please check your settings.","Bitte Einstellungen prüfen.","Revisa tus ajustes.","Vérifier les paramètres.","请检查设置。","कृपया सेटिंग जाँचें।","সেটিংস পরীক্ষা করুন।","Periksa pengaturan Anda."});

    // Wallet and payout address validation.
    ROWS.put("Enter a public QUANTUS payout address.", new String[]{"Enter a public QUANTUS payout address.","Öffentliche QUANTUS-Auszahlungsadresse eingeben.","Introduce una dirección pública de pago QUANTUS.","Saisir une adresse publique de paiement QUANTUS.","请输入QUANTUS公开收款地址。","सार्वजनिक QUANTUS भुगतान पता दर्ज करें।","সর্বজনীন QUANTUS পেমেন্ট ঠিকানা দিন।","Masukkan alamat pembayaran publik QUANTUS."});
    // This short error and the longer rule text in the "Worker: 1 to 48 letters..." row are
    // separate keys with independent translations.
    ROWS.put("Invalid worker name.", new String[]{"Invalid worker name.","Ungültiger Worker-Name.","Nombre de equipo no válido.","Nom de worker invalide.","矿工名称无效。","वर्कर का नाम अमान्य है।","ওয়ার্কারের নাম ভুল।","Nama worker tidak valid."});

    // Pool and combined-address validation.
    ROWS.put("Invalid pool: check settings before starting.", new String[]{"Invalid pool: check settings before starting.","Ungültiger Pool: Einstellungen vor dem Start prüfen.","Pool no válido: revisa los ajustes antes de iniciar.","Pool invalide : vérifier les paramètres avant de démarrer.","矿池无效，请先检查设置。","अमान्य पूल: शुरू करने से पहले सेटिंग जाँचें।","পুল ভুল: শুরুর আগে সেটিংস দেখুন।","Pool tidak valid: periksa pengaturan sebelum mulai."});
    // The two "Invalid pool:" variants in this group differ in wording. They are distinct keys,
    // and neither returns the other's text.
    ROWS.put("Invalid pool: host:port or [IPv6]:port.", new String[]{"Invalid pool: host:port or [IPv6]:port.","Ungültiger Pool: Host:Port oder [IPv6]:Port.","Pool no válido: servidor:puerto o [IPv6]:puerto.","Pool invalide : hôte:port ou [IPv6]:port.","矿池格式无效：主机:端口或[IPv6]:端口。","अमान्य पूल: होस्ट:पोर्ट या [IPv6]:पोर्ट।","ভুল পুল: হোস্ট:পোর্ট বা [IPv6]:পোর্ট।","Pool tidak valid: host:port atau [IPv6]:port."});
    // The key writes the range with an ASCII hyphen, "1-65535", while all seven translations use
    // an en dash, "1–65535". Only the hyphen form selects this row.
    ROWS.put("Invalid pool: use host:port or [IPv6]:port (1-65535).", new String[]{"Invalid pool: use host:port or [IPv6]:port (1-65535).","Pool als Host:Port oder [IPv6]:Port eingeben (1–65535).","Usa servidor:puerto o [IPv6]:puerto (1–65535).","Utiliser hôte:port ou [IPv6]:port (1–65535).","请使用主机:端口或[IPv6]:端口（1–65535）。","होस्ट:पोर्ट या [IPv6]:पोर्ट दें (1–65535)।","হোস্ট:পোর্ট বা [IPv6]:পোর্ট দিন (1–65535)।","Gunakan host:port atau [IPv6]:port (1–65535)."});

    // PEARL and NOCK payout validation.
    ROWS.put("Missing PEARL address.", new String[]{"Missing PEARL address.","PEARL-Adresse fehlt.","Falta la dirección PEARL.","Adresse PEARL manquante.","缺少PEARL地址。","PEARL पता नहीं है।","PEARL ঠিকানা নেই।","Alamat PEARL belum diisi."});
    ROWS.put("Use PEARL or PEARL+NOCK.", new String[]{"Use PEARL or PEARL+NOCK.","PEARL oder PEARL+NOCK verwenden.","Usa PEARL o PEARL+NOCK.","Utiliser PEARL ou PEARL+NOCK.","请使用PEARL或PEARL+NOCK。","PEARL या PEARL+NOCK दें।","PEARL বা PEARL+NOCK দিন।","Gunakan PEARL atau PEARL+NOCK."});
    ROWS.put("Invalid PEARL address. Enter the worker separately.", new String[]{"Invalid PEARL address. Enter the worker separately.","Ungültige PEARL-Adresse. Worker getrennt eingeben.","Dirección PEARL no válida. Introduce el equipo por separado.","Adresse PEARL invalide. Saisir le worker séparément.","PEARL地址无效，请单独填写矿工名称。","PEARL पता अमान्य है। वर्कर अलग दर्ज करें।","PEARL ঠিকানা ভুল। ওয়ার্কার আলাদা দিন।","Alamat PEARL tidak valid. Isi worker secara terpisah."});
    // A combined "missing or too long" message is a single key, so the translations keep both
    // conditions in one sentence.
    ROWS.put("Missing or oversized NOCK address.", new String[]{"Missing or oversized NOCK address.","NOCK-Adresse fehlt oder ist zu lang.","Dirección NOCK ausente o demasiado larga.","Adresse NOCK manquante ou trop longue.","NOCK地址缺失或过长。","NOCK पता नहीं है या बहुत लंबा है।","NOCK ঠিকানা নেই বা বেশি বড়।","Alamat NOCK kosong atau terlalu panjang."});
    // The key asks the user to keep letter case. The lookup itself is case-sensitive too, so this
    // row is reached only by its exact capitalisation.
    ROWS.put("Invalid NOCK address. Preserve its case and enter the worker separately.", new String[]{"Invalid NOCK address. Preserve its case and enter the worker separately.","Ungültige NOCK-Adresse. Groß-/Kleinschreibung beachten; Worker getrennt eingeben.","Dirección NOCK no válida. Respeta mayúsculas y minúsculas; equipo aparte.","Adresse NOCK invalide. Respecter la casse et saisir le worker séparément.","NOCK地址无效，请保留大小写并单独填写矿工名称。","NOCK पता अमान्य है। अक्षरों का केस रखें और वर्कर अलग दें।","NOCK ঠিকানা ভুল। বড়-ছোট অক্ষর বজায় রেখে ওয়ার্কার আলাদা দিন।","Alamat NOCK tidak valid. Pertahankan huruf besar/kecil dan isi worker terpisah."});

    // Worker and share-difficulty field validation.
    ROWS.put("Worker: 1 to 48 letters, digits, dots, hyphens or underscores.", new String[]{"Worker: 1 to 48 letters, digits, dots, hyphens or underscores.","Worker: 1–48 Buchstaben, Ziffern, Punkte, Binde- oder Unterstriche.","Equipo: 1–48 letras, cifras, puntos, guiones o guiones bajos.","Worker : 1 à 48 lettres, chiffres, points, tirets ou tirets bas.","矿工名须为1–48个字母、数字、点、连字符或下划线。","वर्कर: 1–48 अक्षर, अंक, बिंदु, हाइफ़न या अंडरस्कोर।","ওয়ার্কার: ১–৪৮ অক্ষর, সংখ্যা, বিন্দু, হাইফেন বা আন্ডারস্কোর।","Worker: 1–48 huruf, angka, titik, tanda hubung, atau garis bawah."});
    // The colon after the first word is part of the key. Each translation shortens the text, but
    // the lookup returns it as stored.
    ROWS.put("Share difficulty: enter a positive number, or leave empty for pool default.", new String[]{"Share difficulty: enter a positive number, or leave empty for pool default.","Share-Schwierigkeit: positive Zahl oder leer für Pool-Standard.","Dificultad: número positivo o vacío para usar la del pool.","Difficulté : nombre positif, ou vide pour la valeur du pool.","难度须为正数，留空使用矿池默认值。","कठिनाई: धनात्मक संख्या दें या पूल डिफ़ॉल्ट के लिए खाली छोड़ें।","কঠিনতা: ধনাত্মক সংখ্যা দিন, বা পুলের ডিফল্টের জন্য খালি রাখুন।","Kesulitan: angka positif atau kosong untuk default pool."});
    ROWS.put("Share difficulty is out of range.", new String[]{"Share difficulty is out of range.","Share-Schwierigkeit außerhalb des Bereichs.","Dificultad fuera de rango.","Difficulté hors limites.","难度超出范围。","कठिनाई सीमा से बाहर है।","কঠিনতা সীমার বাইরে।","Kesulitan di luar rentang."});

    // Startup guards between QUANTUS and PEARL/NOCK.
    ROWS.put("Stop QUANTUS before starting PEARL/NOCK.", new String[]{"Stop QUANTUS before starting PEARL/NOCK.","QUANTUS vor PEARL/NOCK stoppen.","Detén QUANTUS antes de iniciar PEARL/NOCK.","Arrêter QUANTUS avant de démarrer PEARL/NOCK.","启动PEARL/NOCK前请停止QUANTUS。","PEARL/NOCK से पहले QUANTUS रोकें।","PEARL/NOCK শুরুর আগে QUANTUS বন্ধ করুন।","Hentikan QUANTUS sebelum memulai PEARL/NOCK."});
    // This row mirrors the one before it with the two names swapped. Each order is its own key, so
    // swapping the names in a lookup selects the other message.
    ROWS.put("Stop PEARL/NOCK before starting QUANTUS.", new String[]{"Stop PEARL/NOCK before starting QUANTUS.","PEARL/NOCK vor QUANTUS stoppen.","Detén PEARL/NOCK antes de iniciar QUANTUS.","Arrêter PEARL/NOCK avant de démarrer QUANTUS.","启动QUANTUS前请停止PEARL/NOCK。","QUANTUS से पहले PEARL/NOCK रोकें।","QUANTUS শুরুর আগে PEARL/NOCK বন্ধ করুন।","Hentikan PEARL/NOCK sebelum memulai QUANTUS."});

    // Mining start blockers and miner/session controls.
    ROWS.put("Let the phone cool down before starting", new String[]{"Let the phone cool down before starting","Telefon vor dem Start abkühlen lassen","Deja enfriar el teléfono antes de iniciar","Laisser refroidir le téléphone avant de démarrer","请待手机降温后启动","शुरू करने से पहले फ़ोन ठंडा होने दें","শুরুর আগে ফোন ঠান্ডা হতে দিন","Biarkan ponsel dingin sebelum mulai"});
    // This row is identical to the one above except for the final period, and all eight slots
    // differ the same way. The two keys are distinct, so the punctuation of the key passed in
    // decides which row is used.
    ROWS.put("Let the phone cool down before starting.", new String[]{"Let the phone cool down before starting.","Telefon vor dem Start abkühlen lassen.","Deja enfriar el teléfono antes de iniciar.","Laisser refroidir le téléphone avant de démarrer.","请待手机降温后启动。","शुरू करने से पहले फ़ोन ठंडा होने दें।","শুরুর আগে ফোন ঠান্ডা হতে দিন।","Biarkan ponsel dingin sebelum mulai."});
    ROWS.put("Finish the app update before mining", new String[]{"Finish the app update before mining","App-Update vor dem Mining abschließen","Finaliza la actualización antes de minar","Terminer la mise à jour avant de miner","请先完成应用更新再挖矿","माइनिंग से पहले ऐप अपडेट पूरा करें","মাইনিংয়ের আগে অ্যাপ আপডেট শেষ করুন","Selesaikan pembaruan sebelum menambang"});
    // "test" here and "session" are plain words in the key. The lookup finds this row only by the
    // whole sentence, not by either word.
    ROWS.put("Finish or stop the test before starting a session.", new String[]{"Finish or stop the test before starting a session.","Test vor dem Sitzungsstart beenden oder stoppen.","Finaliza o detén la prueba antes de iniciar una sesión.","Terminer ou arrêter le test avant de démarrer une session.","开始会话前请结束或停止测试。","सत्र शुरू करने से पहले परीक्षण समाप्त करें या रोकें।","সেশন শুরুর আগে পরীক্ষা শেষ বা বন্ধ করুন।","Selesaikan atau hentikan pengujian sebelum memulai sesi."});
    // The middle dot separator belongs to the key exactly. The Chinese slot surrounds it with
    // spaces as well.
    ROWS.put("Mining active · tap Stop to finish", new String[]{"Mining active · tap Stop to finish","Mining aktiv · zum Beenden Stoppen antippen","Minería activa · toca Detener para finalizar","Minage actif · toucher Arrêter pour terminer","挖矿中 · 点击停止以结束","माइनिंग सक्रिय · समाप्त करने के लिए रोकें दबाएँ","মাইনিং চলছে · শেষ করতে বন্ধ করুন চাপুন","Penambangan aktif · ketuk Hentikan untuk selesai"});
    ROWS.put("QUANTUS mining · tap Stop to finish", new String[]{"QUANTUS mining · tap Stop to finish","QUANTUS-Mining · zum Beenden Stoppen antippen","Minería QUANTUS · toca Detener","Minage QUANTUS · toucher Arrêter","QUANTUS挖矿中 · 点击停止","QUANTUS माइनिंग · रोकें दबाएँ","QUANTUS মাইনিং · বন্ধ করুন চাপুন","Penambangan QUANTUS · ketuk Hentikan"});

    // Session export and power telemetry.
    ROWS.put("No recorded session.", new String[]{"No recorded session.","Keine Sitzung gespeichert.","No hay sesión registrada.","Aucune session enregistrée.","没有已记录的会话。","कोई सत्र दर्ज नहीं है।","কোনো সেশন সংরক্ষিত নেই।","Belum ada sesi tercatat."});
    // The em dashes U+2014 are fixed text, not placeholders. This row has no %s and comes back as
    // a finished string. The GH/s and MH/s forms are separate keys, one row each.
    ROWS.put("CPU power: — · W/(GH/s): —", new String[]{"CPU power: — · W/(GH/s): —","CPU-Leistung: — · W/(GH/s): —","Potencia CPU: — · W/(GH/s): —","Puissance CPU : — · W/(GH/s) : —","CPU功耗：— · W/(GH/s)：—","CPU बिजली: — · W/(GH/s): —","CPU বিদ্যুৎ: — · W/(GH/s): —","Daya CPU: — · W/(GH/s): —"});
    ROWS.put("CPU power: — · W/(MH/s): —", new String[]{"CPU power: — · W/(MH/s): —","CPU-Leistung: — · W/(MH/s): —","Potencia CPU: — · W/(MH/s): —","Puissance CPU : — · W/(MH/s) : —","CPU功耗：— · W/(MH/s)：—","CPU बिजली: — · W/(MH/s): —","CPU বিদ্যুৎ: — · W/(MH/s): —","Daya CPU: — · W/(MH/s): —"});
    ROWS.put("CPU power telemetry is not available in this initial QUANTUS build.", new String[]{"CPU power telemetry is not available in this initial QUANTUS build.","CPU-Leistungsmessung ist in dieser QUANTUS-Version nicht verfügbar.","La medición de potencia CPU no está disponible en esta versión QUANTUS.","La mesure de puissance CPU est indisponible dans cette version QUANTUS.","此QUANTUS版本不提供CPU功耗测量。","इस QUANTUS संस्करण में CPU बिजली माप उपलब्ध नहीं है।","এই QUANTUS সংস্করণে CPU বিদ্যুৎ মাপ নেই।","Pengukuran daya CPU belum tersedia dalam versi QUANTUS ini."});
    // A plain sentence with a final period. A request with "measure" and no period would miss this
    // row and return the request itself.
    ROWS.put("Start mining to measure power.", new String[]{"Start mining to measure power.","Mining zur Leistungsmessung starten.","Inicia minería para medir la potencia.","Démarrer le minage pour mesurer la puissance.","开始挖矿以测量功耗。","बिजली मापने के लिए माइनिंग शुरू करें।","বিদ্যুৎ মাপতে মাইনিং শুরু করুন।","Mulai menambang untuk mengukur daya."});

    // Runtime data sources and benchmark disclosures.
    ROWS.put("Power measurement unavailable", new String[]{"Power measurement unavailable","Leistungsmessung nicht verfügbar","Medición de potencia no disponible","Mesure de puissance indisponible","功耗测量不可用","बिजली माप उपलब्ध नहीं","বিদ্যুৎ পরিমাপ অনুপলব্ধ","Pengukuran daya tidak tersedia"});
    // The processor and interface names stay untranslated in every slot; only the surrounding
    // words change.
    ROWS.put("Exact ARM64 CPU / Vulkan GPU · Hexagon QUANTUS remains experimental.", new String[]{"Exact ARM64 CPU / Vulkan GPU · Hexagon QUANTUS remains experimental.","Exakte ARM64-CPU / Vulkan-GPU · Hexagon QUANTUS ist experimentell.","CPU ARM64 / GPU Vulkan exactos · Hexagon QUANTUS es experimental.","CPU ARM64 / GPU Vulkan exacts · Hexagon QUANTUS reste expérimental.","精确ARM64 CPU / Vulkan GPU · Hexagon QUANTUS仍处于实验阶段。","सटीक ARM64 CPU / Vulkan GPU · Hexagon QUANTUS अभी प्रायोगिक है।","নির্ভুল ARM64 CPU / Vulkan GPU · Hexagon QUANTUS পরীক্ষামূলক।","CPU ARM64 / GPU Vulkan presisi · Hexagon QUANTUS masih eksperimental."});
    // "nonce" is kept as-is in all eight slots, alongside the translated phrase for hashes per
    // second.
    ROWS.put("QUANTUS · actual nonce hashes per second", new String[]{"QUANTUS · actual nonce hashes per second","QUANTUS · tatsächliche Nonce-Hashes pro Sekunde","QUANTUS · hashes nonce reales por segundo","QUANTUS · hashes de nonce réels par seconde","QUANTUS · 每秒实际nonce哈希数","QUANTUS · प्रति सेकंड वास्तविक nonce हैश","QUANTUS · প্রতি সেকেন্ডে প্রকৃত nonce হ্যাশ","QUANTUS · hash nonce aktual per detik"});
    ROWS.put("No active computation", new String[]{"No active computation","Keine aktive Berechnung","Sin cálculo activo","Aucun calcul en cours","没有正在进行的计算","कोई सक्रिय गणना नहीं","কোনো গণনা চলছে না","Tidak ada perhitungan aktif"});

    // Settings panel headings and diagnostic controls.
    ROWS.put("Tests and diagnostics", new String[]{"Tests and diagnostics","Tests und Diagnose","Pruebas y diagnóstico","Tests et diagnostics","测试和诊断","परीक्षण और निदान","পরীক্ষা ও নির্ণয়","Pengujian dan diagnostik"});
    // "Test CPU", "Test GPU" and "Test NPU" are separate keys differing only in the last word. The
    // hardware abbreviations stay untranslated in every slot.
    ROWS.put("Test CPU", new String[]{"Test CPU","CPU testen","Probar CPU","Tester le CPU","测试CPU","CPU परीक्षण","CPU পরীক্ষা","Uji CPU"});
    ROWS.put("Test GPU", new String[]{"Test GPU","GPU testen","Probar GPU","Tester le GPU","测试GPU","GPU परीक्षण","GPU পরীক্ষা","Uji GPU"});
    ROWS.put("Test NPU", new String[]{"Test NPU","NPU testen","Probar NPU","Tester le NPU","测试NPU","NPU परीक्षण","NPU পরীক্ষা","Uji NPU"});
    ROWS.put("Compare hashrates", new String[]{"Compare hashrates","Hashraten vergleichen","Comparar tasas de hash","Comparer les puissances","比较算力","हैशरेट की तुलना","হ্যাশরেট তুলনা","Bandingkan hashrate"});
    ROWS.put("Calibrate CPU", new String[]{"Calibrate CPU","CPU kalibrieren","Calibrar CPU","Calibrer le CPU","校准CPU","CPU अंशांकन","CPU ক্যালিব্রেশন","Kalibrasi CPU"});
    // This label is distinct from "Cancel" and "Cancel download"; each is looked up by its own
    // full text.
    ROWS.put("Cancel test", new String[]{"Cancel test","Test abbrechen","Cancelar prueba","Annuler le test","取消测试","परीक्षण रद्द करें","পরীক্ষা বাতিল","Batalkan pengujian"});
    ROWS.put("View hardware", new String[]{"View hardware","Hardware anzeigen","Ver hardware","Voir le matériel","查看硬件","हार्डवेयर देखें","হার্ডওয়্যার দেখুন","Lihat perangkat keras"});
    ROWS.put("View pool log", new String[]{"View pool log","Pool-Protokoll anzeigen","Ver registros del pool","Voir les logs du pool","查看矿池日志","पूल लॉग देखें","পুল লগ দেখুন","Lihat log pool"});
    // The 10-minute figure is fixed text repeated in each slot, written as ১০ in Bengali. A
    // different figure would need a new key with all eight texts.
    ROWS.put("Logs are cleared automatically after 10 minutes.", new String[]{"Logs are cleared automatically after 10 minutes.","Protokolle werden nach 10 Minuten automatisch gelöscht.","Los registros se borran automáticamente tras 10 minutos.","Les logs sont supprimés automatiquement après 10 minutes.","日志会在10分钟后自动清除。","लॉग 10 मिनट बाद स्वतः हटते हैं।","লগ ১০ মিনিট পর স্বয়ংক্রিয়ভাবে মুছে যায়।","Log dihapus otomatis setelah 10 menit."});
    // The two sentences are one key. Each slot compresses the warning, and the lookup returns the
    // stored text without checking its length.
    ROWS.put("Benchmarks interrupt computation. Stop mining before running a test.", new String[]{"Benchmarks interrupt computation. Stop mining before running a test.","Benchmarks unterbrechen Berechnungen. Mining vor Tests stoppen.","Las pruebas interrumpen el cálculo. Detén la minería antes.","Les tests interrompent les calculs. Arrêter le minage avant un test.","基准测试会中断计算，请先停止挖矿。","परीक्षण गणना रोकते हैं। परीक्षण से पहले माइनिंग रोकें।","পরীক্ষা গণনায় বাধা দেয়। আগে মাইনিং বন্ধ করুন।","Benchmark mengganggu perhitungan. Hentikan penambangan sebelum menguji."});

    // Miner summary and fee labels.
    ROWS.put("After developer fee", new String[]{"After developer fee","Nach Entwicklergebühr","Tras la comisión del desarrollador","Après frais développeur","已扣除开发者费用","डेवलपर शुल्क के बाद","ডেভেলপার ফি বাদে","Setelah biaya pengembang"});

    // Hashrate estimate source labels.
    ROWS.put("Approximate power reading", new String[]{"Approximate power reading","Ungefähre Leistungsmessung","Medición de potencia aproximada","Mesure de puissance approximative","近似功耗测量","अनुमानित बिजली माप","আনুমানিক বিদ্যুৎ পরিমাপ","Perkiraan pengukuran daya"});
    // "CPU estimate" sits beside "Approximate power reading" and "Battery draw" in this group.
    // Each is an independent key with its own row.
    ROWS.put("CPU estimate", new String[]{"CPU estimate","CPU-Schätzung","Estimación CPU","Estimation CPU","CPU估算","CPU अनुमान","CPU অনুমান","Perkiraan CPU"});
    ROWS.put("Battery draw", new String[]{"Battery draw","Batterieverbrauch","Consumo de batería","Consommation batterie","电池功耗","बैटरी खपत","ব্যাটারির খরচ","Konsumsi baterai"});

    // App-update installation status messages.
    ROWS.put("Installation needs confirmation. Tap Install update again.", new String[]{"Installation needs confirmation. Tap Install update again.","Installation muss bestätigt werden. Erneut Installieren antippen.","La instalación necesita confirmación. Toca Instalar de nuevo.","L’installation doit être confirmée. Toucher à nouveau Installer.","安装需要确认，请再次点击安装更新。","इंस्टॉल की पुष्टि चाहिए। फिर इंस्टॉल करें दबाएँ।","ইনস্টলের নিশ্চয়তা দরকার। আবার ইনস্টল করুন চাপুন।","Pemasangan perlu dikonfirmasi. Ketuk Pasang lagi."});
    // Two sentences, one key. The French slot uses U+2019 in "l’application", which the lookup
    // returns unchanged.
    ROWS.put("Update installed. Open the app to continue.", new String[]{"Update installed. Open the app to continue.","Update installiert. App zum Fortfahren öffnen.","Actualización instalada. Abre la app para continuar.","Mise à jour installée. Ouvrir l’application pour continuer.","更新已安装，请打开应用继续。","अपडेट इंस्टॉल है। जारी रखने के लिए ऐप खोलें।","আপডেট ইনস্টল হয়েছে। চালিয়ে যেতে অ্যাপ খুলুন।","Pembaruan terpasang. Buka aplikasi untuk melanjutkan."});
    // This is the last row put by the static block. Once class initialization finishes, the lookup
    // method reads the complete map with no further setup.
    ROWS.put("Installation cancelled or failed. Tap Install update to retry.", new String[]{"Installation cancelled or failed. Tap Install update to retry.","Installation abgebrochen oder fehlgeschlagen. Zum Wiederholen Installieren antippen.","Instalación cancelada o fallida. Toca Instalar para reintentar.","Installation annulée ou échouée. Toucher Installer pour réessayer.","安装已取消或失败，请点击安装更新重试。","इंस्टॉल रद्द या विफल। फिर इंस्टॉल करें दबाएँ।","ইনস্টল বাতিল বা ব্যর্থ। আবার ইনস্টল করুন চাপুন।","Pemasangan dibatalkan atau gagal. Ketuk Pasang untuk mencoba lagi."});
  }
  // Unknown languages fall back to English; unknown keys are returned unchanged.
  static String get(String lang, String key){ String code=lang.equals("in")?"id":lang; int i=Arrays.asList("en","de","es","fr","zh","hi","bn","id").indexOf(code); String[] row=ROWS.get(key); return row!=null?row[Math.max(0,i)]:key; }
}
