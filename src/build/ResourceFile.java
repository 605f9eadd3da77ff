import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource file, the archive ObjectDeserializer's root reads, to the path given
 * as the only argument. Run by the build: java src/build/ResourceFile.java OUTPUT.
 * Layout: i32 entry count, i32 absolute offset per entry, then one record per entry:
 * u8 flag 0, i32 skip 0, i32 value count, i32 frame-slot count, values. A value is a packed tag
 * (0 new, 1 null, 2+ reference), a packed sid where the reader asks for one, then its payload.
 */
public class ResourceFile {

    static final int ENTRIES = 55;
    static final int[] FULL = at(0, 0, 240, 320);
    static final int BG = 0x102848, PANEL = 0x203860, BAR = 0x000000, WHITE = 0xFFFFFF, BLACK = 0,
            YELLOW = 0xFFD040, WALL = 0x301810, LANE = 0xD8A860, GUTTER = 0x505050;

    // ---- container ----

    /**
     * A value. The first time a page writes it, it is written inline and takes the next frame
     * slot (slots are numbered in the order the tags appear); afterwards the page writes a
     * reference to that slot, so reusing an object in a page shares it.
     */
    static final class V {
        final int sid;
        final Consumer<Page> body;
        Page page;
        int slot;

        V(int sid, Consumer<Page> body) {
            this.sid = sid;
            this.body = body;
        }
    }

    /** A fixed tag: a value of a child node (counted across the children in order). */
    static V tag(int t) {
        return new V(t, null);
    }

    /** One node record. base is 2 plus the children's value counts: the tag of frame slot 0. */
    static final class Page {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int base;
        int count, slots;

        Page(int childValues) {
            base = 2 + childValues;
        }

        void u8(int b) {
            out.write(b);
        }

        void i32(int v) {
            for (int s = 24; s >= 0; s -= 8) out.write(v >> s);
        }

        /** ObjectDeserializer.readShort: 7 bits per byte above a continuation bit. */
        void sh(int v) {
            if (v != (short) v) throw new IllegalArgumentException("short " + v);
            if (v >= -64 && v < 64) {
                out.write(v << 1);
            } else if (v >= -8192 && v < 8192) {
                out.write((v & 0x7f) << 1 | 1);
                out.write((v >> 7) << 1);
            } else {
                out.write((v & 0x7f) << 1 | 1);
                out.write(((v >> 7) & 0x7f) << 1 | 1);
                out.write((v >> 14) << 1);
            }
        }

        void raw(byte[] b) {
            out.writeBytes(b);
        }

        void put(V v, boolean withSid) {
            if (v == null) {
                sh(1);
            } else if (v.body == null) {
                sh(v.sid);
            } else if (v.page == this) {
                sh(base + v.slot);
            } else {
                sh(0);
                if (withSid) sh(v.sid);
                v.page = this;
                v.slot = slots++;
                v.body.accept(this);
            }
        }

        /** A value the reader reads with its sid (readValue(x, true)). */
        void val(V v) {
            put(v, true);
        }

        /** A value whose sid the reader knows (readValue(sid, false)). */
        void bare(V v) {
            put(v, false);
        }

        Page add(V... vs) {
            for (V v : vs) {
                val(v);
                count++;
            }
            return this;
        }

        /** Checks that the next item gets index n. */
        Page at(int n) {
            if (count != n) throw new IllegalStateException("item " + count + ", expected " + n);
            return this;
        }

        byte[] record() {
            Page r = new Page(0);
            r.u8(0);
            r.i32(0);
            r.i32(count);
            r.i32(slots);
            r.raw(out.toByteArray());
            return r.out.toByteArray();
        }
    }

    // ---- values ----

    static int[] at(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    static void head(Page p, int[] r) {
        for (int v : r) p.sh(v);
        p.u8(1);
    }

    static V text(String s) {
        for (char c : s.toCharArray()) {
            if (c == 0 || c > 126) throw new IllegalArgumentException("not plain ASCII: " + s);
        }
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return new V(16, p -> {
            p.sh(b.length);
            p.raw(b);
        });
    }

    static V shorts(int... a) {
        return new V(25, p -> {
            p.sh(a.length);
            for (int v : a) p.sh(v);
        });
    }

    /** Sprite frames: 8 shorts each (source x, y, w, h, draw dx, dy, clip origin x, y). */
    static V frames(V image, int... data) {
        V table = new V(5, p -> {
            p.sh(data.length / 8);
            for (int v : data) p.sh(v);
        });
        return new V(4, p -> {
            p.bare(table);
            p.val(image);
        });
    }

    /** A system font: no levels, weights[0] = size code 0 small, 1 medium, 2 large. */
    static V font(int size) {
        return new V(15, p -> {
            p.bare(new V(5, q -> q.sh(0)));
            p.i32(1);
            p.sh(size);
        });
    }

    /** SceneNode(0) (sid 18): kind is its command; the children follow. */
    static V group(int[] r, int kind, V... kids) {
        return node(18, r, kind, kids);
    }

    /** SceneNode(2) vertical (sid 19) or SceneNode(3) horizontal (sid 21) list. */
    static V list(boolean vertical, int[] r, V... kids) {
        return node(vertical ? 19 : 21, r, 0, kids);
    }

    static V node(int sid, int[] r, int kind, V... kids) {
        return new V(sid, p -> {
            head(p, r);
            p.u8(kind);
            p.sh(kids.length);
            for (V k : kids) p.val(k);
        });
    }

    /** Slot(0) text (sid 17). align 0 left, 1 centre, 2 right. */
    static V label(int[] r, V font, int rgb, int align, boolean wrap, V text) {
        return new V(17, p -> {
            head(p, r);
            p.val(font);
            p.i32(rgb);
            p.u8(align);
            p.u8(wrap ? 1 : 0);
            p.bare(text);
        });
    }

    /** A white text Slot whose text the code sets (starts empty). */
    static V blank(int[] r, V font, int align) {
        return label(r, font, WHITE, align, false, text(""));
    }

    /** Slot(1) image (sid 2). */
    static V image(int[] r, V blob) {
        return new V(2, p -> {
            head(p, r);
            p.val(blob);
        });
    }

    /** Slot(2) sprite (sid 3). */
    static V sprite(int[] r, V frames, int frame) {
        return new V(3, p -> {
            head(p, r);
            p.bare(frames);
            p.sh(frame);
        });
    }

    /** Slot(3) filled box (sid 20). */
    static V box(int[] r, int rgb) {
        return new V(20, p -> {
            head(p, r);
            p.i32(rgb);
        });
    }

    /** TransformNode(3) clock (sid 23): time 0, paused until played, scale 1.0, its tracks. */
    static V clock(V... tracks) {
        return new V(23, p -> {
            p.i32(0);
            p.u8(1);
            p.i32(65536);
            p.i32(tracks.length);
            for (V t : tracks) p.val(t);
        });
    }

    /**
     * TransformNode(0) track (sid 24): no parent until attachTo, its channel, plain mode, then
     * keyframes {K, C, 0, fraction bits 0, interpolate 1, no loop, K times, K x C values}.
     */
    static V track(int channel, int[] times, int... values) {
        int k = times.length;
        int[] keys = new int[6 + k + values.length];
        keys[0] = k;
        keys[1] = values.length / k;
        keys[4] = 1;
        System.arraycopy(times, 0, keys, 6, k);
        System.arraycopy(values, 0, keys, 6 + k, values.length);
        V frames = shorts(keys);
        return new V(24, p -> {
            p.val(null);
            p.i32(channel);
            p.u8(1);
            p.bare(frames);
        });
    }

    /** Unit(36) table (sid 14). */
    static V table(int... a) {
        V data = shorts(a);
        return new V(14, p -> p.bare(data));
    }

    /**
     * Unit(47) sound clip (sid 9): mime code 1 (audio/midi), a one-track MIDI file that plays the
     * notes in turn on channel ch with instrument program (channel 9 is the drum set). notes are
     * pairs: key (0 rests) and length in 1/96 beat at 120 beats a minute. MIDI because the
     * emulator's MIDI Player reports the states 200 and 300 the sound cache waits for.
     */
    static V sound(int ch, int program, int... notes) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, (byte) (0xC0 | ch), (byte) program});
        int wait = 0;
        for (int i = 0; i < notes.length; i += 2) {
            if (notes[i] != 0) {
                ticks(t, wait);
                t.writeBytes(new byte[] {(byte) (0x90 | ch), (byte) notes[i], 100});
                ticks(t, notes[i + 1]);
                t.writeBytes(new byte[] {(byte) (0x80 | ch), (byte) notes[i], 0});
                wait = 0;
            } else {
                wait += notes[i + 1];
            }
        }
        ticks(t, wait);
        t.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteBuffer b = ByteBuffer.allocate(22 + t.size());
        b.put(ascii("MThd")).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 96)
                .put(ascii("MTrk")).putInt(t.size()).put(t.toByteArray());
        V clip = new V(8, p -> {
            p.i32(b.capacity());
            p.raw(b.array());
        });
        return new V(9, p -> {
            p.u8(1);
            p.bare(clip);
        });
    }

    /** A MIDI delta time: 7 bits a byte, high bit set on all but the last. */
    static void ticks(ByteArrayOutputStream t, int n) {
        if (n >= 128) t.write(0x80 | n >> 7);
        t.write(n & 0x7f);
    }

    /**
     * Blob (sid 6): an 8-bit indexed PNG without its literals, as Blob.readState rebuilds it:
     * payload length, palette size, tRNS length 1 (index 0 transparent), keepData 0, IHDR data
     * and CRC, tRNS data and CRC, IDAT length, data and CRC, then the palette (sid 7) with the
     * PLTE CRC. pal[0] is the transparent colour; px gives each pixel's palette index.
     */
    static V png(int w, int h, int[] pal, IntBinaryOperator px) {
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) raw[y * (w + 1) + 1 + x] = (byte) px.applyAsInt(x, y);
        }
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, z.deflate(buf));
        if (!z.finished()) throw new IllegalStateException("IDAT buffer too small");
        byte[] ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 3).array();
        byte[] rgb = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            rgb[3 * i] = (byte) (pal[i] >> 16);
            rgb[3 * i + 1] = (byte) (pal[i] >> 8);
            rgb[3 * i + 2] = (byte) pal[i];
        }
        V palette = new V(7, p -> {
            p.sh(pal.length);
            p.raw(rgb);
            p.raw(crc("PLTE", rgb));
        });
        return new V(6, p -> {
            p.i32(17 + 5 + 4 + idat.length + 4);
            p.sh(pal.length);
            p.sh(1);
            p.u8(0);
            p.raw(ihdr);
            p.raw(crc("IHDR", ihdr));
            p.u8(0);
            p.raw(crc("tRNS", new byte[1]));
            p.i32(idat.length);
            p.raw(idat);
            p.raw(crc("IDAT", idat));
            p.bare(palette);
        });
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(ascii(type));
        c.update(data);
        return ByteBuffer.allocate(4).putInt((int) c.getValue()).array();
    }

    // ---- texts ----

    /** Languages in column order, and the entries of their text pages (screen texts, game texts). */
    static final int[][] LANGUAGES = {{15, 14}, {48, 47}, {50, 49}, {52, 51}, {54, 53}};

    /** Node 15: screen texts by id; columns English, German, Italian, Spanish, French. */
    static final String SCREEN_TEXTS = """
            10 Quit|Beenden|Esci|Salir|Quitter
            11 Quit the game?|Spiel beenden?|Uscire dal gioco?|Salir del juego?|Quitter le jeu?
            12 Warning|Achtung|Attenzione|Aviso|Attention
            13 Progress will be lost. Continue?|Der Fortschritt geht verloren. Weiter?|I progressi andranno persi. Continuare?|Se perdera el progreso. Continuar?|La progression sera perdue. Continuer?
            14 Info
            15 Ten frames, two balls each. Knock down all the pins!|Zehn Frames, je zwei Wuerfe. Wirf alle Pins um!|Dieci frame, due tiri ciascuno. Abbatti tutti i birilli!|Diez cuadros, dos tiros cada uno. Derriba todos los bolos!|Dix frames, deux lancers chacune. Renversez toutes les quilles!
            16 Erase data|Daten loeschen|Cancella dati|Borrar datos|Effacer les donnees
            17 Erase all saved data?|Alle gespeicherten Daten loeschen?|Cancellare tutti i dati salvati?|Borrar todos los datos guardados?|Effacer toutes les donnees?
            20 Enable sound?|Ton einschalten?|Attivare il suono?|Activar el sonido?|Activer le son?
            21 Abandon|Abbrechen|Abbandona|Abandonar|Abandonner
            22 The game was abandoned.|Das Spiel wurde abgebrochen.|La partita e stata abbandonata.|La partida fue abandonada.|La partie a ete abandonnee.
            23 Abandon this game?|Dieses Spiel abbrechen?|Abbandonare la partita?|Abandonar esta partida?|Abandonner cette partie?
            24 Back|Zurueck|Indietro|Atras|Retour
            26 Exit|Ende|Esci|Salir|Sortir
            27 Select|Waehlen|Scegli|Elegir|Choisir
            28 No|Nein|No|No|Non
            29 Yes|Ja|Si|Si|Oui
            30 OK
            31 Play|Spielen|Gioca|Jugar|Jouer
            32 Practice|Training|Allenamento|Practica|Entrainement
            33 Duel|Duell|Sfida|Duelo|Duel
            34 Tournament|Turnier|Torneo|Torneo|Tournoi
            35 Options|Optionen|Opzioni|Opciones|Options
            36 Help|Hilfe|Aiuto|Ayuda|Aide
            37 About|Ueber|Informazioni|Acerca de|A propos
            38 Main menu|Hauptmenue|Menu principale|Menu principal|Menu principal
            39 Start|Start|Inizia|Empezar|Commencer
            40 Resume|Fortsetzen|Riprendi|Reanudar|Reprendre
            41 Quit game|Spiel beenden|Esci dalla partita|Salir de la partida|Quitter la partie
            42 Rules|Regeln|Regole|Reglas|Regles
            43 Controls|Steuerung|Comandi|Controles|Commandes
            44 Scoring|Punkte|Punteggio|Puntuacion|Score
            45 Continue|Weiter|Continua|Continuar|Continuer
            47 Language|Sprache|Lingua|Idioma|Langue
            48 Name|Name|Nome|Nombre|Nom
            49 Start over|Neu beginnen|Ricomincia|Empezar de nuevo|Recommencer
            50 Enter name|Name eingeben|Inserisci nome|Introduce nombre|Entrez un nom
            51 Type your name with the keypad.|Gib deinen Namen mit der Tastatur ein.|Scrivi il tuo nome con la tastiera.|Escribe tu nombre con el teclado.|Tapez votre nom avec le clavier.
            52 Results|Ergebnis|Risultati|Resultados|Resultats
            53 Game over. Well played!|Spiel vorbei. Gut gespielt!|Partita finita. Ben giocato!|Fin de la partida. Bien jugado!|Partie terminee. Bien joue!
            54 Saving|Speichern|Salvataggio|Guardado|Sauvegarde
            55 Your scores are saved automatically.|Deine Ergebnisse werden automatisch gespeichert.|I punteggi vengono salvati automaticamente.|Tus puntuaciones se guardan automaticamente.|Vos scores sont enregistres automatiquement.
            56 Left/right: aim. 5 or fire: throw. Right soft key: back.|Links/rechts: zielen. 5 oder Feuer: werfen. Rechte Taste: zurueck.|Sinistra/destra: mira. 5 o fuoco: tira. Tasto destro: indietro.|Izquierda/derecha: apuntar. 5 o fuego: lanzar. Tecla derecha: atras.|Gauche/droite: viser. 5 ou feu: lancer. Touche droite: retour.
            57 Ten-pin bowling. Version 1.0|Bowling mit zehn Pins. Version 1.0|Bowling a dieci birilli. Versione 1.0|Bolos de diez. Version 1.0|Bowling a dix quilles. Version 1.0
            58 New game|Neues Spiel|Nuova partita|Nueva partida|Nouvelle partie
            59 Ready to bowl?|Bereit zum Werfen?|Pronto a tirare?|Listo para lanzar?|Pret a lancer?
            60 Strike: 10 plus the next two balls. Spare: 10 plus the next ball.|Strike: 10 plus die naechsten zwei Wuerfe. Spare: 10 plus der naechste Wurf.|Strike: 10 piu i due tiri seguenti. Spare: 10 piu il tiro seguente.|Pleno: 10 mas los dos tiros siguientes. Semipleno: 10 mas el tiro siguiente.|Strike: 10 plus les deux lancers suivants. Spare: 10 plus le lancer suivant.
            61 Pause|Pause|Pausa|Pausa|Pause
            62 Game paused.|Spiel angehalten.|Partita in pausa.|Partida en pausa.|Partie en pause.
            63 New session|Neue Sitzung|Nuova sessione|Nueva sesion|Nouvelle session
            64 Any unfinished game was ended. Your career is kept.|Ein offenes Spiel wurde beendet. Deine Karriere bleibt.|La partita in sospeso e stata chiusa. La carriera resta.|La partida pendiente se cerro. Tu carrera se conserva.|La partie en cours a ete terminee. Votre carriere est conservee.
            65 Next game|Naechstes Spiel|Prossima partita|Siguiente partida|Partie suivante
            66 The game is waiting for you.|Das Spiel wartet auf dich.|La partita ti aspetta.|La partida te espera.|La partie vous attend.
            67 A game has ten frames. All pins with one ball: strike. With two: spare.|Ein Spiel hat zehn Frames. Alle Pins mit einem Wurf: Strike. Mit zwei: Spare.|Una partita ha dieci frame. Tutti i birilli con un tiro: strike. Con due: spare.|Una partida tiene diez cuadros. Todos los bolos de un tiro: pleno. Con dos: semipleno.|Une partie a dix frames. Toutes les quilles en un lancer: strike. En deux: spare.
            68 Quick game|Schnelles Spiel|Partita veloce|Partida rapida|Partie rapide
            69 Play one game.|Spiele eine Partie.|Gioca una partita.|Juega una partida.|Jouez une partie.
            70 Saved game|Gespeichertes Spiel|Partita salvata|Partida guardada|Partie sauvegardee
            71 A saved game was found.|Ein gespeichertes Spiel wurde gefunden.|Trovata una partita salvata.|Se encontro una partida guardada.|Une partie sauvegardee existe.
            """;

    /** Node 14: game texts 141..228 (page 46 re-exports them); '%' is the number in a template. */
    static final String GAME_TEXTS = """
            141 Strike!|Strike!|Strike!|Pleno!|Strike!
            142 Spare!|Spare!|Spare!|Semipleno!|Spare!
            144 Turkey!|Turkey!|Turkey!|Pavo!|Turkey!
            145 Replay|Wiederholung|Replay|Repeticion|Ralenti
            146 Get ready|Mach dich bereit|Preparati|Preparate|Preparez-vous
            147 Double!|Double!|Doppio!|Doble!|Double!
            148 Split!
            149 Gutter ball|Rinnenwurf|Canaletta|Bola al canal|Gouttiere
            150 Game over|Spiel vorbei|Partita finita|Fin de la partida|Partie terminee
            151 Rival finished|Gegner ist fertig|Avversario ha finito|Rival terminado|Adversaire a fini
            152 Rival waiting|Gegner wartet|Avversario in attesa|Rival esperando|Adversaire en attente
            153 You win the series!|Serie gewonnen!|Serie vinta!|Serie ganada!|Serie gagnee!
            154 Series lost|Serie verloren|Serie persa|Serie perdida|Serie perdue
            155 You win!|Gewonnen!|Hai vinto!|Has ganado!|Gagne!
            156 You lose|Verloren|Hai perso|Has perdido|Perdu
            157 Tie game|Unentschieden|Pareggio|Empate|Egalite
            158 Nice shot!|Guter Wurf!|Bel tiro!|Buen tiro!|Beau lancer!
            159 Great!|Klasse!|Grande!|Genial!|Super!
            160 Good spare!|Guter Spare!|Bello spare!|Buen semipleno!|Joli spare!
            164 Score: %|Punkte: %|Punti: %|Puntos: %|Points: %
            166 Best: %|Bester: %|Migliore: %|Mejor: %|Meilleur: %
            167 Total: %|Gesamt: %|Totale: %|Total: %|Total: %
            169  wins!| gewinnt!| vince!| gana!| gagne!
            172  to bowl| ist dran| al tiro| lanza| lance
            174 Next:\s|Naechster:\s|Prossimo:\s|Siguiente:\s|Suivant:\s
            175  bowls| wirft| tira| lanza| lance
            176 OK
            177 Back|Zurueck|Indietro|Atras|Retour
            181 Aim|Zielen|Mira|Apunta|Visez
            182 Spin|Drall|Effetto|Efecto|Effet
            183 Power|Kraft|Potenza|Fuerza|Puissance
            184 Throw!|Wurf!|Tira!|Lanza!|Lancez!
            187 Frame|Frame|Frame|Cuadro|Frame
            188 points|Punkte|punti|puntos|points
            189 Bonus!
            190 Player 1|Spieler 1|Giocatore 1|Jugador 1|Joueur 1
            191 Player 2|Spieler 2|Giocatore 2|Jugador 2|Joueur 2
            198 Frame complete|Frame beendet|Frame finito|Cuadro terminado|Frame terminee
            199 Your turn|Du bist dran|Tocca a te|Tu turno|A vous
            200 Split
            201 Aim with left and right|Mit links und rechts zielen|Mira con sinistra e destra|Apunta con izquierda y derecha|Visez avec gauche et droite
            202 Press 5 to throw|5 druecken zum Werfen|Premi 5 per tirare|Pulsa 5 para lanzar|Appuyez sur 5 pour lancer
            203 Stop the meter to set the power|Stoppe die Anzeige fuer die Kraft|Ferma la barra per la potenza|Para la barra para la fuerza|Arretez la jauge pour la puissance
            204 Stage|Stufe|Livello|Nivel|Niveau
            205 Washout
            206 Big four
            207 Bucket
            208 Baby split
            209 Sour apple
            210 Lily
            211 Greek church
            212 Big five
            213 Fit split
            214 Picket fence
            215 Christmas tree
            216 Cincinnati
            217 Seven-ten
            228 Name|Name|Nome|Nombre|Nom
            """;

    /** Parses "id text|text|..." lines (one text = every language) into [language][id - first]. */
    static String[][] texts(String block, int first, int count) {
        String[][] t = new String[5][count];
        for (String[] l : t) Arrays.fill(l, "");
        for (String line : block.split("\n")) {
            int space = line.indexOf(' ');
            String[] cols = line.substring(space + 1).split("\\|", -1);
            for (int k = 0; k < 5; k++) {
                t[k][Integer.parseInt(line.substring(0, space)) - first] = cols[cols.length == 1 ? 0 : k];
            }
        }
        return t;
    }

    static final String[][] SCREEN = texts(SCREEN_TEXTS, 0, 72);
    static final String[][] GAME = texts(GAME_TEXTS, 141, 88);

    /** The node-15 id of an English screen text ("" is id 25). */
    static int id(String english) {
        int i = english.isEmpty() ? 25 : Arrays.asList(SCREEN[0]).indexOf(english);
        if (i < 0) throw new IllegalArgumentException("no screen text " + english);
        return i;
    }

    /** In a page {24, 25, 15}: node 24 holds 3 fonts and node 25 nothing, so text t has tag 5 + t. */
    static V screenText(String english) {
        return tag(5 + id(english));
    }

    /** In page 46 {24, 14}: game text id has tag 5 + id - 141. */
    static V gameText(int id) {
        return tag(5 + id - 141);
    }

    static final V SMALL = tag(2), MEDIUM = tag(3), LARGE = tag(4);

    // ---- pages ----

    /**
     * A screen page: item 0 the full-screen root (kind = back-key command) with a background,
     * then items 1 title, 2 body, 3 list of entries (command, label pairs), 4 left and 5 right
     * soft-key labels, each null when absent. field goes into the root after the list.
     */
    static Page screen(Page p, Function<String, V> t, int back, String title, String body,
            String left, String right, V field, boolean across, Object... e) {
        V ti = title == null ? null : label(at(0, 12, 240, 28), LARGE, YELLOW, 1, false, t.apply(title));
        V bo = body == null ? null : label(at(12, 52, 216, e.length > 0 || field != null ? 90 : 230),
                SMALL, WHITE, 1, true, t.apply(body));
        V li = null;
        if (e.length > 0) {
            int n = e.length / 2, w = across ? 100 : 160;
            V[] entries = new V[n];
            for (int i = 0; i < n; i++) {
                entries[i] = group(at(across ? i * w : 0, across ? 0 : i * 26, w, 24), (Integer) e[2 * i],
                        label(at(0, 0, w, 24), MEDIUM, WHITE, 1, false, t.apply((String) e[2 * i + 1])));
            }
            li = list(!across, across ? at(20, 240, 200, 24) : at(40, body == null ? 60 : 150, 160, n * 26), entries);
        }
        V le = left == null ? null : label(at(4, 300, 114, 18), MEDIUM, WHITE, 0, false, t.apply(left));
        V ri = right == null ? null : label(at(122, 300, 114, 18), MEDIUM, WHITE, 2, false, t.apply(right));
        V root = group(FULL, back, Stream.of(box(FULL, BG), ti, bo, li, field, le, ri)
                .filter(Objects::nonNull).toArray(V[]::new));
        return p.add(root, ti, bo, li, le, ri);
    }

    /** A page {24, 25, 15} whose texts are node-15 references. */
    static byte[] menu(int back, String title, String body, String left, String right, Object... e) {
        return screen(new Page(3 + SCREEN[0].length), ResourceFile::screenText, back, title, body, left, right,
                null, false, e).record();
    }

    /** Page 0: the loading holder (item 0) and its toggled label (item 1); 2..5 are null. */
    static byte[] loading() {
        V label = label(at(0, 150, 240, 20), font(1), WHITE, 1, false, text("Loading..."));
        return new Page(0).add(group(FULL, 0, box(FULL, BLACK), label), label, null, null, null, null).record();
    }

    /**
     * Page 29: name entry, with the GameScreen(8) text field as item 6. The field places its caret
     * in its text's coordinates, so the text sits at the field's top left; the white box around
     * them is the field's sibling.
     */
    static byte[] nameEntry() {
        V field = new V(22, p -> {
            head(p, at(6, 4, 188, 20));
            p.u8(0);
            p.sh(0);
            p.val(box(at(0, 0, 2, 18), BLACK)); // caret
            p.val(label(at(0, 0, 188, 20), MEDIUM, BLACK, 0, false, text("")));
            p.sh(12); // maxLength
            p.u8(1); // upperCase
            p.u8(0); // locked
            p.u8(0); // inMenu (digits only)
        });
        V frame = group(at(20, 160, 200, 28), 0, box(at(0, 0, 200, 28), WHITE), field);
        return screen(new Page(3 + SCREEN[0].length), ResourceFile::screenText, 1, "Enter name",
                "Type your name with the keypad.", "OK", "Back", frame, false).add(field).record();
    }

    /** Page 28: the language list (not translated; the page has no text child). */
    static byte[] languages() {
        return screen(new Page(3), ResourceFile::text, 1, null, null, "OK", null, null, false,
                93, "Deutsch", 94, "Espanol", 95, "English", 96, "Francais", 97, "Italiano").record();
    }

    /** Page 36: the dialog; RaceScene sets items 1, 2, 4, 5; item 3 holds the choices No and Yes. */
    static byte[] dialog() {
        return screen(new Page(3 + SCREEN[0].length), ResourceFile::screenText, 1, "", "", "", "", null, true,
                0, "No", 1, "Yes").record();
    }

    /** Perspective size at 20 m relative to the foul line. */
    static final double FAR = 6 / 26.0;

    /** Screen depth at d metres down the lane: 1 at the foul line (strip row 72), 0 at 20 m (row 0). */
    static double scale(double d) {
        return (6 / (6 + d) - FAR) / (1 - FAR);
    }

    /** x of a lane edge at depth s: centre 120; lane 160 wide, gutters 34 at the foul line. */
    static int edge(double s, double halfWidth) {
        return (int) Math.round(120 + halfWidth * (FAR + s * (1 - FAR)));
    }

    /** Page 46 {24, 14}: HUD, panels, lane view, popup and texts, at the item numbers the code reads. */
    static byte[] game() {
        Page p = new Page(3 + GAME[0].length);
        // Marker cells shared by the sprite Slots: frame i is a dot of colour i.
        V cells = frames(png(64, 8, new int[]{0, 0xE02020, 0xF08020, 0xF0E020, 0x20C040, 0x20C0E0, 0x2040F0,
                0xC040E0, 0xFFFFFF}, (x, y) -> x % 8 > 0 && x % 8 < 7 && y > 0 && y < 7 ? x / 8 + 1 : 0),
                frameTable(8, i -> new int[]{i * 8, 0, 8, 8, 0, 0, 0, 0}));
        p.add(clock(), null, null, null); // 0 fallback task clock

        // 4 panel (modes 0/9) holding 8 its text, 9/10 badges, 14 the inner frame, 15 the overlay;
        // 5..7 menu clocks playing the badge tracks 11..13.
        // The panel covers the lane area: its frame takes the lane view, its box the text below.
        V msg = label(at(0, 176, 240, 24), LARGE, YELLOW, 1, false, text(""));
        V badgeA = sprite(at(6, 184, 8, 8), cells, 3), badgeB = sprite(at(226, 184, 8, 8), cells, 4);
        V frame = group(at(0, 0, 240, 160), 0), overlay = group(at(0, 0, 240, 160), 0);
        V drop = track(1, new int[]{0, 300}, 0, -24, 0, 0), slide = track(1, new int[]{0, 300}, -220, 0, 0, 0),
                pulse = track(1, new int[]{0, 150, 300}, 0, 0, 0, -6, 0, 0);
        p.at(4).add(group(at(0, 0, 240, 228), 0, box(at(0, 160, 240, 68), PANEL), msg, badgeA, badgeB, frame, overlay),
                clock(drop), clock(slide), clock(pulse), msg, badgeA, badgeB, drop, slide, pulse, frame, overlay);
        // 16, 17 task clocks; 18/19 panel and frame of modes 1/5
        V frame2 = group(at(0, 0, 240, 160), 0);
        p.at(16).add(clock(), clock(), group(at(0, 0, 240, 228), 0, box(at(0, 160, 240, 68), PANEL), frame2),
                frame2, null);

        // 21 header holding 22 the scroller (with 25 the title), 23 level, 24 left soft key, 32, 33
        V level = blank(at(4, 3, 60, 16), SMALL, 0), soft = blank(at(4, 302, 116, 16), MEDIUM, 0),
                title = label(at(0, 0, 240, 18), MEDIUM, YELLOW, 1, false, text("")),
                life = blank(at(64, 3, 112, 16), SMALL, 1), status = blank(at(0, 162, 240, 14), SMALL, 1);
        V scroller = group(at(0, 22, 240, 18), 0, title);
        p.at(21).add(group(FULL, 0, box(at(0, 0, 240, 22), BAR), level, life, status, scroller, soft),
                scroller, level, soft, title);
        // 26..33 mode 10 and mode 0/1 score areas: rows of a marker sprite and cells of texts; the tenth
        // frame's row 4 takes row 2's line, its third ball (cell 3) before its total (cell 2)
        V[] rows10 = new V[5];
        for (int i = 0; i < 5; i++) {
            V[] texts = new V[i == 4 ? 4 : 3];
            for (int j = 0; j < texts.length; j++) {
                texts[j] = blank(at((j > 1 && i == 4 ? 5 - j : j) * 55, 0, 55, 14), SMALL, 1);
            }
            rows10[i] = i == 3 ? box(at(0, 0, 0, 0), BG) : group(at(0, Math.min(i, 2) * 14, 240, 14), 0,
                    sprite(at(2, 3, 8, 8), cells, 0), group(at(14, 0, 220, 14), 0, texts));
        }
        V[] rows0 = new V[3];
        for (int i = 0; i < 3; i++) {
            rows0[i] = group(at(0, i * 16, 240, 16), 0, sprite(at(2, 4, 8, 8), cells, 0),
                    sprite(at(14, 4, 8, 8), cells, 0));
        }
        p.at(26).add(counter(), score(), sprite(at(4, 254, 8, 8), cells, 0), group(at(0, 250, 240, 70), 0, rows10),
                group(at(0, 250, 240, 50), 0, group(at(0, 0, 240, 50), 0, box(at(0, 0, 240, 50), PANEL),
                        blank(at(0, 4, 240, 20), SMALL, 1), blank(at(0, 26, 240, 20), SMALL, 1))),
                group(at(0, 250, 240, 48), 0, rows0), life, status);
        // 34..50: clocks with their marker tracks 35, 45 (scrolls the life label), 47; groups
        V bounce = track(1, new int[]{0, 125, 250}, 0, 0, 0, -4, 0, 0),
                scroll = track(1, new int[]{0, 5000}, 240, 0, -240, 0),
                bounce2 = track(1, new int[]{0, 125, 250}, 0, 0, 0, -4, 0, 0);
        p.at(34).add(clock(bounce), bounce, clock(), clock(), counter(), counter(), score(), score(),
                sprite(at(4, 254, 8, 8), cells, 0), sprite(at(4, 254, 8, 8), cells, 0),
                clock(scroll), scroll, clock(bounce2), bounce2, clock(), clock(), score());
        // 51..64: message label, clocks, groups, page and back labels, stars, mode root
        p.at(51).add(blank(at(0, 200, 240, 18), MEDIUM, 1), clock(), counter(), counter(), counter(), counter(),
                group(at(0, 60, 240, 160), 0), clock(), null, blank(at(120, 26, 116, 18), MEDIUM, 2),
                blank(at(4, 26, 116, 18), MEDIUM, 0), clock(),
                group(at(180, 252, 56, 12), 0, sprite(at(0, 0, 8, 8), cells, 5), sprite(at(16, 0, 8, 8), cells, 5),
                        sprite(at(32, 0, 8, 8), cells, 5)),
                group(at(0, 230, 240, 90), 0, box(at(0, 0, 240, 90), PANEL)));
        // 65..68 progress holders (width = progress), 69..74 labels, 75..78 mode 6 tables
        for (int i = 65; i < 69; i++) p.add(box(at(20, 290, 0, 6), YELLOW));
        p.add(blank(at(0, 120, 60, 16), SMALL, 1), blank(at(0, 140, 60, 16), SMALL, 1));
        for (int i = 71; i < 75; i++) p.add(blank(at(0, 20 * i - 1320, 240, 18), SMALL, 1));
        p.at(75).add(shorts(0, 60, 120, 180), shorts(60, 60, 60, 60), shorts(16, 16, 16, 16), shorts(0, 1, 2, 3), null);

        // Lane view (mode 12). Pins: standard triangle, 12 in apart, rows 10.39 in apart;
        // offsets in inches from the lane's centre line.
        int[] pinRow = {0, 1, 1, 2, 2, 2, 3, 3, 3, 3}, pinX = {0, -6, 6, -12, 0, 12, -18, -6, 6, 18};
        V[] marks = new V[10], labels = new V[10], pins = new V[10];
        V pin = png(6, 15, new int[]{0, 0xF8F8F8, 0xE02020},
                (x, y) -> y < 4 ? (x > 0 && x < 5 ? 1 : 0) : y < 6 ? (x > 1 && x < 4 ? 2 : 0) : 1);
        for (int i = 0; i < 10; i++) {
            // Flat map (GameScreen.computePositions state 9): x = 21 + vy * 109 / 83886,
            // y = 139 - (depth - 17.81 m) * 114 / 87902, in 16.16 metres.
            int mx = 21 + (int) ((34537 + pinX[i] * 1665L) * 109 / 83886);
            int my = 139 - (int) (((18.288 + pinRow[i] * 0.2639) * 65536 - 1167112) * 114 / 87902);
            marks[i] = box(at(mx - 2, my - 2, 4, 4), WHITE);
            labels[i] = label(at(mx + 3, my - 7, 14, 12), SMALL, WHITE, 0, false, text("" + (i + 1)));
            int ly = 66 + (int) Math.round(72 * scale(18.288 + pinRow[i] * 0.2639));
            pins[i] = image(at(edge(scale(18.288), pinX[i] * 80 / 20.75) - 3, ly - 15, 6, 15), pin);
        }
        // 80 frame (the wall above the lane), 81 page, 83 overlay (aim cursor, power meter), 85 map
        V wall = group(at(0, 0, 240, 48), 0, box(at(0, 0, 240, 48), WALL)); // pins stand in front of it
        V ball = png(11, 11, new int[]{0, 0x2030A0, 0x8090F0}, (x, y) ->
                (x - 5) * (x - 5) + (y - 5) * (y - 5) > 30 ? 0 : (x - 3) * (x - 3) + (y - 3) * (y - 3) < 3 ? 2 : 1);
        // the ball the game scene moves along the lane (GameScreen's cursor unit)
        V cursor = image(at(114, 127, 11, 11), ball);
        V aim = group(FULL, 0, cursor, box(at(18, 148, 64, 10), BAR), box(at(20, 150, 40, 6), YELLOW));
        V[] mapKids = new V[21];
        mapKids[0] = box(at(16, 16, 100, 130), LANE);
        System.arraycopy(marks, 0, mapKids, 1, 10);
        System.arraycopy(labels, 0, mapKids, 11, 10);
        V map = group(at(0, 0, 240, 160), 0, mapKids);
        p.at(80).add(wall, group(FULL, 0, wall, aim, map), null, aim, null, map);
        // 86 the lane strip: one frame per screen row 66..138
        V strip = png(240, 73, new int[]{0, GUTTER, LANE}, (x, y) -> {
            int lane = edge(y / 72.0, 80), gutter = edge(y / 72.0, 114);
            return x >= 240 - lane && x < lane ? 2 : x >= 240 - gutter && x < gutter ? 1 : 0;
        });
        p.add(sprite(at(0, 66, 240, 73), frames(strip, frameTable(73, r -> new int[]{0, r, 240, 1, 0, 0, 0, 0})), 0));
        for (int i = 0; i < 10; i++) p.add(labels[9 - i]); // 87 + i: label of pin 10 - i
        p.at(97).add(image(at(114, 124, 11, 11), ball));
        for (int i = 0; i < 10; i++) p.add(pins[9 - i]); // 98 + i: pin 10 - i
        p.add(marks); // 108 + i: map mark of pin 1 + i
        // 120: 11 rows (d = 0, 2 .. 20 m) of y, then the x of the left gutter, lane left, lane
        // right and right gutter edges; computePositions adds 66 to y and subtracts 58 from x.
        int[] rows = new int[55];
        for (int k = 0; k < 11; k++) {
            double s = scale(2 * k);
            int[] row = {(int) Math.round(72 * s), edge(s, -114) + 58, edge(s, -80) + 58, edge(s, 80) + 58,
                    edge(s, 114) + 58};
            System.arraycopy(row, 0, rows, 5 * k, 5);
        }
        // 118, 119 view clocks, 120 table, 121 clip area, 122..135 HUD clocks (126 a track)
        p.at(118).add(clock(), clock(), table(rows), box(at(0, 66, 240, 73), BLACK));
        p.add(clock(), clock(), clock(), clock(), track(1, new int[]{0, 250}, 0, -8, 0, 0));
        for (int i = 127; i < 136; i++) p.add(clock());

        // 136 popup frame (mode 11): 137 header, 138 subheader, 139 container (overlay with the
        // main text; panel with texts 1..3), 140 buttons OK (kind 22) and back (23).
        V header = label(at(0, 6, 200, 20), LARGE, YELLOW, 1, false, text("")),
                sub = blank(at(0, 28, 200, 16), MEDIUM, 1),
                container = group(at(0, 48, 200, 80), 0,
                        group(at(0, 0, 200, 40), 0, label(at(0, 0, 200, 40), MEDIUM, WHITE, 1, true, text(""))),
                        group(at(0, 40, 200, 40), 0, box(at(0, 0, 200, 40), BG), blank(at(0, 12, 66, 16), SMALL, 0),
                                blank(at(67, 12, 66, 16), SMALL, 1), blank(at(134, 12, 66, 16), SMALL, 2))),
                popup = list(false, at(0, 132, 200, 24),
                        group(at(0, 0, 100, 24), 22, label(at(0, 0, 100, 24), MEDIUM, WHITE, 1, false,
                                gameText(176))),
                        group(at(100, 0, 100, 24), 23, label(at(0, 0, 100, 24), MEDIUM, WHITE, 1, false,
                                gameText(177))));
        p.at(136).add(group(at(20, 70, 200, 160), 0, box(at(0, 0, 200, 160), PANEL), header, sub, container, popup),
                header, sub, container, popup);
        // 141..228 the texts of node 14, re-exported
        for (int id = 141; id <= 228; id++) p.add(gameText(id));
        return p.at(229).record();
    }

    /** A score group: child 1 is a group whose child 0 is the score text. */
    static V score() {
        return group(at(160, 232, 80, 18), 0, box(at(0, 0, 80, 18), PANEL),
                group(at(0, 0, 80, 18), 0, blank(at(0, 0, 76, 18), MEDIUM, 2)));
    }

    /** A counter group holding one centred text. */
    static V counter() {
        return group(at(0, 230, 240, 20), 0, blank(at(0, 0, 240, 20), SMALL, 1));
    }

    /** n frames of 8 shorts each. */
    static int[] frameTable(int n, IntFunction<int[]> frame) {
        int[] all = new int[8 * n];
        for (int i = 0; i < n; i++) System.arraycopy(frame.apply(i), 0, all, 8 * i, 8);
        return all;
    }

    static byte[] textPage(String[] texts) {
        Page p = new Page(0);
        for (String s : texts) p.add(text(s));
        return p.record();
    }

    static byte[] sounds(V... clips) {
        Page p = new Page(0);
        for (V clip : clips) p.add(clip);
        return p.record();
    }

    public static void main(String[] args) throws IOException {
        byte[][] rec = new byte[ENTRIES][];
        rec[0] = loading();
        // MenuScreen.loadClips: node 2 items 0..3 are slots 4, 3, 5, 1, node 3 item 0 is slot 0,
        // node 4 items 0..2 are slots 6, 7, 2. GameScreen.closeTask plays 2 (the pins fall; a foul,
        // a miss, a lost game), 3 (strike, won), 4 (spare, tie) and 5 (turkey).
        rec[2] = sounds(sound(0, 0, 76, 48, 79, 96), sound(0, 0, 72, 24, 76, 24, 79, 24, 84, 96),
                sound(0, 61, 72, 24, 0, 8, 72, 24, 0, 8, 72, 24, 79, 144), sound(9, 0, 76, 24));
        rec[3] = sounds(sound(0, 0, 67, 48, 72, 48, 76, 48, 74, 48, 72, 96)); // a menu tune
        rec[4] = sounds(sound(9, 0, 41, 48), sound(0, 0, 60, 48, 55, 96), sound(9, 0, 38, 16, 49, 16, 41, 96));
        rec[24] = new Page(6).add(font(0), font(1), font(2)).record(); // children {0 (6 items), 13 (none)}
        for (int k = 0; k < 5; k++) {
            rec[LANGUAGES[k][0]] = textPage(SCREEN[k]);
            rec[LANGUAGES[k][1]] = textPage(GAME[k]);
        }
        // Screen pages by RaceScene kind: 7 -> 28, 1 -> 29, 2/15 -> 30, 3 -> 31, 4 -> 32, 5 -> 33, 6 -> 34,
        // 8 -> 35, 13 -> 36, 14 -> 37, 16 -> 38, 17 -> 39, 18 -> 40, 19 -> 41, 20 -> 42, 21 -> 43, 22 -> 44,
        // 23 -> 45. Arguments: back-key command, title, body, soft-key labels, (command, label) entries.
        rec[28] = languages();
        rec[29] = nameEntry();
        rec[30] = menu(40, "Results", "Game over. Well played!", "Select", null, 40, "Continue");
        rec[31] = menu(1, "Saving", "Your scores are saved automatically.", null, "Back");
        rec[32] = menu(1, "Controls", "Left/right: aim. 5 or fire: throw. Right soft key: back.", null, "Back");
        rec[33] = menu(1, "About", "Ten-pin bowling. Version 1.0", null, "Back");
        rec[34] = menu(31, null, null, "Select", "Exit", 85, "Play", 78, "Practice", 79, "Duel", 80, "Tournament",
                33, "Options", 36, "Help", 46, "About", 31, "Quit");
        rec[35] = menu(1, "New game", "Ready to bowl?", "Select", "Back", 58, "Start", 1, "Back");
        rec[36] = dialog();
        rec[37] = menu(1, "Scoring", "Strike: 10 plus the next two balls. Spare: 10 plus the next ball.", null, "Back");
        rec[38] = menu(35, "Pause", "Game paused.", "Select", "Back", 35, "Resume", 42, "Quit game");
        rec[39] = menu(1, "Help", null, "Select", "Back", 65, "Rules", 66, "Controls", 49, "Scoring", 28, "Saving",
                30, "Info");
        rec[40] = menu(1, "New session", "Any unfinished game was ended. Your career is kept.", null, "Back");
        rec[41] = menu(1, "Next game", "The game is waiting for you.", "Select", "Back", 35, "Continue",
                83, "Main menu");
        rec[42] = menu(1, "Rules", "A game has ten frames. All pins with one ball: strike. With two: spare.", null,
                "Back");
        rec[43] = menu(1, "Quick game", "Play one game.", "Select", "Back", 58, "Start", 1, "Back");
        rec[44] = menu(1, "Options", null, "Select", "Back", 39, "Language", 27, "Name",
                48, "New session", 56, "Erase data", 46, "About", 1, "Back");
        rec[45] = menu(1, "Saved game", "A saved game was found.", "Select", "Back", 75, "Continue", 82, "Start over");
        rec[46] = game();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer index = ByteBuffer.allocate(4 + 4 * ENTRIES).putInt(ENTRIES);
        int offset = index.capacity();
        byte[] empty = new Page(0).record(); // nodes nothing reads: 1, 5..13, 16..23, 25..27
        for (int i = 0; i < ENTRIES; i++) {
            if (rec[i] == null) rec[i] = empty;
            index.putInt(offset);
            offset += rec[i].length;
        }
        out.writeBytes(index.array());
        for (byte[] r : rec) out.writeBytes(r);
        Path path = Path.of(args[0]);
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.write(path, out.toByteArray());
    }
}
