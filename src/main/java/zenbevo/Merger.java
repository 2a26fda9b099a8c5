/*
 * Walks a resource directory tree depth-first and, in each directory, writes a module.json object
 * whose keys are file base names and whose values are text as JSON strings, images as base64 data
 * URIs, .json files verbatim, or a subdirectory's own module.json. Children are merged before
 * their parent so the parent can embed the child's freshly written output. Entries go into a
 * static list and out through a static writer that each mergeDeep call replaces, so a child's
 * recursion must finish before its parent resets them. Symbolic links and entries named "packages"
 * are skipped.
 */
package zenbevo;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

public class Merger {

	private static String output = "";
	private static String path = "./resources/";
	public static String OUTPUT_FILE_NAME = "module.json";
	private static String ls = System.getProperty("line.separator");
	private static Writer writer;
	private static ArrayList<String> entries;


	/**
	 * The path must end with "/", because file names are appended to it directly.
	 */
	public static void mergeDeep(File directory, final String path, final String thisDirectory) throws FileNotFoundException, UnsupportedEncodingException, IOException {

		System.out.println("merge deep " + path);
		File[] listOfFiles = directory.listFiles();

		for (int i = 0; i < listOfFiles.length; i++) {
			File f = listOfFiles[i];

			if (Files.isSymbolicLink(f.toPath())) {
				continue;
			}

			// Recursion runs in this first pass, before entries and writer are reassigned below,
			// because each child call overwrites those shared fields.
			if (!f.getName().equals("packages") && f.isDirectory()) {
				System.out.println("------ before merge deep " + path);
				mergeDeep(f, path + f.getName() + "/", f.getName());
				System.out.println("------ after merge deep " + path);
			}
		}

		System.out.println("after directory lookup " + path);

		Path modulePath = Paths.get(path + OUTPUT_FILE_NAME);
		try {
			// An existing file is only logged here; the FileOutputStream below truncates and
			// rewrites it.
			Files.createFile(modulePath);
		} catch (FileAlreadyExistsException e) {
			System.out.println("file error " + e.getMessage());
		}
		File newModuleFile = modulePath.toFile();

		entries = new ArrayList<String>();
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newModuleFile), "utf-8"));
		writer.write("{" + ls);

		for (int i = 0; i < listOfFiles.length; i++) {
			File f = listOfFiles[i];

			if (Files.isSymbolicLink(f.toPath())) {
				continue;
			}
			if (!f.getName().equals("packages")) {
				String name = f.getName();
				System.out.println("------ processing file " + name);

				// For example, "logo.min.png" gives ext "png" and varName "logo.min"; "README"
				// keeps ext "" and processFile ignores it.
				int dot = name.lastIndexOf('.');
				String ext = "";
				String varName = name;
				if (dot != -1) {
					ext = name.substring(dot + 1);
					varName = name.substring(0, dot);
				}

				if (f.isDirectory()) {
					// The child's module.json was written by the first pass, so it is embedded as
					// a nested object value.
					File upFile = new File(path + "/" + name + "/" + Merger.OUTPUT_FILE_NAME);
					if (upFile.exists()) {
						entries.add("\"" + name + "\":" + readFile(upFile, true));
					}
				} else {
					processFile(ext, varName, f);
				}
			}
		}

		// Commas go between entries only: with three entries, the first two get "," and the last
		// gets a bare line separator.
		int index = 1;
		int length = entries.size();
		for (String entry : entries) {
			writer.write(entry);
			if (length != index) {
				writer.write("," + ls);
			} else {
				writer.write(ls);
			}
			index++;
		}
		writer.write(ls + "}");
		writer.close();
	}

	public static void merge(Core core) throws IOException {
		output = "";
		System.out.println("merging started");
		Date now = new Date();
		File folder = new File(path);
		mergeDeep(folder, path, "");
		System.out.println("merging ended: " + (new Date().getTime() - now.getTime()));
	}

	/**
	 * Files with any other extension add no entry.
	 */
	private static void processFile(String ext, String varName, File file) throws IOException {
		if (ext.equals("tpl") || ext.equals("txt")) {
			processTextFile(ext, varName, file);
		} else if(ext.equals("js") || ext.equals("css")) {
			processTextFile(ext, varName, file);
		} else if (ext.equals("jpg") || ext.equals("png") || ext.equals("jpeg") || ext.equals("gif")) {
			processImageFile(ext, varName, file);
		} else if (ext.equals("json") && !(varName + "." + ext).equals(OUTPUT_FILE_NAME)) {
			// the generated module file itself is skipped
			processJSONFile(ext, varName, file);
		}
	}

	/**
	 * Backslashes are escaped first so the escapes added afterwards are not doubled; tabs are
	 * removed rather than escaped, and each line gets a line separator from readFile, so on "\r\n"
	 * systems a line break becomes "\r\n" escaped.
	 */
	private static void processTextFile(String ext, String varName, File file) throws IOException {
		entries.add("\"" + varName
				+ "\":\""
				+ readFile(file, true)
						.replace("\\", "\\\\")
						.replace("\"", "\\\"")
						.replace("/", "\\/")
						.replace("\b", "\\b")
						.replace("\f", "\\f")
						.replace("\n", "\\n")
						.replace("\r", "\\r")
						.replace("\t", "")
				+ "\"");
	}
	
	private static void processImageFile(String ext, String varName, File file) throws IOException {
		// The extension is used as the MIME subtype, so "jpg" gives "data:image/jpg", with the
		// slash escaped like text entries.
		entries.add("\"" + varName + "\":\"data:image\\/" + ext + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\"");
	}
	
	private static void processJSONFile(String ext, String varName, File file) throws IOException {
		// Lines are joined without separators and the content is inserted without checking that it
		// is valid JSON.
		entries.add("\"" + varName + "\":" + readFile(file, false));
	}

	/**
	 * Reads UTF-8 line by line; any failure is printed and the text read so far is returned, so a
	 * failing file yields an empty or truncated value instead of an exception.
	 */
	private static String readFile(File file, boolean withSeparator) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"))) {
			String line = null;
			while ((line = in.readLine()) != null) {
				if (withSeparator) {
					line = line + ls;
				}
				stringBuilder.append(line);
			}
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return stringBuilder.toString();
	}

	/**
	 * Returns null if ImageIO throws; if no writer exists for the type, ImageIO writes nothing and
	 * the result is an empty string.
	 */
	public static String encodeToString(BufferedImage image, String type) {
		String imageString = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			ImageIO.write(image, type, bos);
			byte[] imageBytes = bos.toByteArray();

			imageString = Base64.getEncoder().encodeToString(imageBytes);
			imageString = imageString.replace(ls, "");
			bos.close();
		} catch (IOException e) {
		}

		return imageString;
	}

	/**
	 * The new path must end with a separator, for the same reason as in mergeDeep.
	 */
	public static void setPath(String path) {
		Merger.path = path;
	}
	
	/**
	 * Only the parent directory is canonicalized, so a difference between the file's canonical and
	 * absolute forms means the last name component itself resolves elsewhere.
	 */
	public static boolean isSymlink(File file) throws IOException {
	    if (file == null) {
	    	throw new NullPointerException("File must not be null");
	    }
	    File canon;
	    if (file.getParent() == null) {
	      canon = file;
	    } else {
	      File canonDir = file.getParentFile().getCanonicalFile();
	      canon = new File(canonDir, file.getName());
	    }
	    return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	  }
	
}
