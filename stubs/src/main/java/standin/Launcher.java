/*
 * Stand-in for the host editor's part: loads a memory's properties, creates the class named by
 * "class" through its (Properties) constructor, as the host does, runs one command and prints
 * what came back. Usage: see README.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omegat.core.Core;
import org.omegat.core.data.EntryKey;
import org.omegat.core.data.IProject;
import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.data.SourceTextEntry;
import org.omegat.core.data.TMXEntry;
import org.omegat.core.glossaries.GlossaryEntryStore;
import org.omegat.core.glossaries.IGlossary;
import org.omegat.core.glossaries.IWritableGlossary;
import org.omegat.core.matching.external.IBrowsableMemory;
import org.omegat.core.matching.external.IEntryCursor;
import org.omegat.core.matching.external.IWritableExternalMemory;
import org.omegat.core.matching.external.ProjectMemory.IExternalProjectMemory;
import org.omegat.core.search.SearchExpression;
import org.omegat.util.Language;
import org.omegat.util.Preferences;
import org.omegat.util.TMXProp;

public class Launcher {

	/** A project of source segments, one per line of a text file. */
	public static class TextProject implements IProject {
		private final List<SourceTextEntry> entries = new ArrayList<>();
		private final Map<SourceTextEntry, TMXEntry> translations = new HashMap<>();

		/** Entry numbers from 1; each key has the file name, the number as id, and the lines before and after. */
		public TextProject(String fileName, List<String> lines) {
			for (int i = 0; i < lines.size(); i++) {
				EntryKey key = new EntryKey(fileName, lines.get(i), String.valueOf(i + 1), i > 0 ? lines.get(i - 1) : "",
						i + 1 < lines.size() ? lines.get(i + 1) : "", "");
				entries.add(new SourceTextEntry(key, i + 1));
			}
		}

		public static TextProject load(Path file) throws IOException {
			return new TextProject(file.getFileName().toString(), Files.readAllLines(file, StandardCharsets.UTF_8));
		}

		public List<SourceTextEntry> getAllEntries() {
			return entries;
		}

		/** The translation set in this run, else an empty default one. */
		public TMXEntry getTranslationInfo(SourceTextEntry ste) {
			// Translations are held per entry object here, whatever the default flag. OmegaT
			// instead shares a default translation among all segments with the same source text,
			// and keeps only alternative translations per entry key.
			return translations.getOrDefault(ste, new TMXEntry(new PrepareTMXEntry(), true, null));
		}

		public void setTranslation(SourceTextEntry ste, TMXEntry te) {
			translations.put(ste, te);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: Launcher <memory.properties> <command> [args] [lang=<code>]");
			System.exit(2);
		}
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			props.load(in);
		}
		List<String> rest = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
		String lang = props.getProperty("lang", "en");
		for (String arg : new ArrayList<>(rest)) {
			if (arg.startsWith("lang=")) {
				lang = arg.substring(5);
				rest.remove(arg);
			}
		}
		TextProject project = null;
		if (props.getProperty("project") != null) {
			project = TextProject.load(Paths.get(args[0]).toAbsolutePath().getParent().resolve(props.getProperty("project")));
			Core.setProject(project);
		}
		Object memory = Class.forName(props.getProperty("class")).getConstructor(Properties.class).newInstance(props);
		run(memory, project, new Language(lang), args[1], rest);
	}

	static void run(Object memory, TextProject project, Language lang, String command, List<String> args) throws Exception {
		String author = Preferences.getPreferenceDefault("team_Author", System.getProperty("user.name"));
		switch (command) {
		case "find":
			print(((IWritableExternalMemory) memory).findMatchingTranslations(lang, lang, args.get(0), 0, 100));
			break;
		case "write":
			IWritableExternalMemory writable = (IWritableExternalMemory) memory;
			PrepareTMXEntry entry = new PrepareTMXEntry();
			entry.source = args.get(0);
			entry.translation = args.get(1);
			entry.note = args.size() > 2 ? args.get(2) : null;
			entry.creator = author;
			SourceTextEntry ste = new SourceTextEntry(new EntryKey("", entry.source, "1", "", "", ""), 1);
			if (!writable.isWriteMode()) {
				System.out.println("not written: the memory is not in write mode");
			} else if (!writable.mustWrite(entry, ste)) {
				System.out.println("not written: the memory holds it already");
			} else {
				writable.registerTranslation(lang, lang, entry, ste);
				System.out.println("written");
			}
			break;
		case "search":
			SearchExpression exp = new SearchExpression();
			exp.text = args.get(0);
			print(((IBrowsableMemory) memory).search(exp));
			break;
		case "entries":
			print(((IBrowsableMemory) memory).getEntries());
			break;
		case "terms":
			for (GlossaryEntryStore term : ((IGlossary) memory).search(lang, lang, args.get(0))) {
				System.out.println(term.getSrcText() + "\t" + term.getLocText() + "\t" + term.getCommentText());
			}
			break;
		case "add":
			((IWritableGlossary) memory).addEntry(lang, lang,
					new GlossaryEntryStore(args.get(0), args.get(1), args.size() > 2 ? args.get(2) : "", (IGlossary) memory));
			System.out.println("added");
			break;
		case "save":
		case "remove":
			SourceTextEntry segment = project.getAllEntries().get(Integer.parseInt(args.get(0)) - 1);
			boolean isDefault = !args.contains("alternative");
			TMXEntry te = null;
			if (command.equals("save")) {
				PrepareTMXEntry translation = new PrepareTMXEntry();
				translation.source = segment.getSrcText();
				translation.translation = args.get(1);
				translation.creator = author;
				translation.creationDate = System.currentTimeMillis();
				te = new TMXEntry(translation, isDefault, null);
				project.setTranslation(segment, te);
			}
			((IExternalProjectMemory) memory).registerTranslation(segment, te, isDefault);
			System.out.println(command.equals("save") ? "saved" : "removed");
			break;
		case "changes":
			long since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(args.get(0)).getTime();
			IEntryCursor cursor = ((IExternalProjectMemory) memory).findChanges(since);
			while (cursor.next()) {
				StringBuilder line = new StringBuilder(format(cursor.getEntrySource(), cursor.getEntryTranslation(), cursor.getEntryAuthor(),
						cursor.getEntryCreationDate(), cursor.getEntryLastModifier(), cursor.getEntryLastModificationDate(), cursor.getEntryNote()));
				line.append("\tprops:");
				while (cursor.nextProperty()) {
					line.append(' ').append(cursor.getCurrentPropertyName()).append('=').append(cursor.getCurrentPropertyValue());
				}
				System.out.println(line);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown command: " + command);
		}
	}

	private static void print(Iterable<PrepareTMXEntry> entries) {
		int count = 0;
		for (PrepareTMXEntry e : entries) {
			StringBuilder line = new StringBuilder(format(e.source, e.translation, e.creator, e.creationDate, e.changer, e.changeDate, e.note));
			line.append("\tprops:");
			for (TMXProp prop : e.otherProperties == null ? List.<TMXProp>of() : e.otherProperties) {
				line.append(' ').append(prop.getType()).append('=').append(prop.getValue());
			}
			System.out.println(line);
			count++;
		}
		System.out.println(count + " entries");
	}

	private static String format(String src, String tra, String author, long date, String changer, long changeDate, String note) {
		SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "src=" + src + "\ttra=" + tra + "\tauthor=" + author + "\tdate=" + (date == 0 ? "" : dates.format(date)) + "\tchanger=" + changer
				+ "\tchangedate=" + (changeDate == 0 ? "" : dates.format(changeDate)) + "\tnote=" + note;
	}
}
