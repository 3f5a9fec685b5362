/*
 * Command-line entry point that produces one rebuilt APK per channel from a single input APK. main
 * parses options with Apache Commons CLI into the shared static mOptions, which createOptions must
 * fill first, and checks the required ones. It then decodes the APK into a "temp" directory in the
 * working directory. build edits the decoded manifest's channel meta-data once per channel list
 * entry and rebuilds an APK into the output directory after each edit. "temp" is deleted before
 * decoding, after a failure in either stage, and after success.
 */
package com.prilania.cy.tool;

import brut.androlib.Androlib;
import brut.androlib.AndrolibException;
import brut.androlib.ApkDecoder;
import brut.androlib.ApkOptions;
import brut.androlib.err.CantFindFrameworkResException;
import brut.androlib.err.InFileNotFoundException;
import brut.androlib.err.OutDirExistsException;
import brut.directory.DirectoryException;

import com.prilania.cy.tool.manifest.ChannelEditor;
import com.prilania.cy.tool.manifest.Editor;
import com.prilania.cy.tool.manifest.ManifestReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class ChannelTool {
    private static final Options mOptions = new Options();

    /**
     * OptionBuilder keeps its settings in static state that each create call consumes and resets,
     * so the settings for one option must stay directly before its create call.
     */
    private static void createOptions() {
        OptionBuilder.withLongOpt("apk");
        OptionBuilder.withDescription("the apk file");
        OptionBuilder.hasArg(true);
        Option apk = OptionBuilder.create("f");

        OptionBuilder.withLongOpt("list");
        OptionBuilder.withDescription("the channel list file");
        OptionBuilder.hasArg(true);
        Option list = OptionBuilder.create("l");

        OptionBuilder.withLongOpt("channel");
        OptionBuilder.withDescription("channel name");
        OptionBuilder.hasArg(true);
        Option channelName = OptionBuilder.create("c");

        OptionBuilder.withLongOpt("keystore");
        OptionBuilder.withDescription("keystore file");
        OptionBuilder.hasArg(true);
        Option keystore = OptionBuilder.create("k");

        OptionBuilder.withLongOpt("storepass");
        OptionBuilder.withDescription("keystore's password");
        OptionBuilder.hasArg(true);
        Option storepass = OptionBuilder.create("p");

        OptionBuilder.withLongOpt("alias");
        OptionBuilder.withDescription("keystore's alias");
        OptionBuilder.hasArg(true);
        Option alias = OptionBuilder.create("a");

        OptionBuilder.withLongOpt("mode");
        OptionBuilder.withDescription("decode mode");
        OptionBuilder.hasArg(true);
        Option mode = OptionBuilder.create("m");

        OptionBuilder.withLongOpt("out");
        OptionBuilder.withDescription("out directory");
        OptionBuilder.hasArg(true);
        Option outDir = OptionBuilder.create("o");

        mOptions.addOption(apk);
        mOptions.addOption(list);
        mOptions.addOption(channelName);
        mOptions.addOption(keystore);
        mOptions.addOption(storepass);
        mOptions.addOption(alias);
        mOptions.addOption(mode);
        mOptions.addOption(outDir);
    }

    public static void main(String[] args) throws Throwable {

        createOptions();
        CommandLineParser parser = new PosixParser();

        CommandLine commandLine = null;

        try {
            // With stopAtNonOption false, an unknown option raises ParseException instead of
            // ending parsing quietly.
            commandLine = parser.parse(mOptions, args, false);
        } catch (ParseException e) {
            System.err.println(e.getMessage());

            HelpFormatter f = new HelpFormatter();
            f.setWidth(120);
            f.printHelp("channels package tool", mOptions);

            // Rethrown after printing help, so main ends with the parse error instead of running
            // with missing options.
            throw e;
        }

        /*
         * parse and then get options :
         *
         * -f,--apk the apk file
         *
         * -l, --list the channel list file
         *
         * -c, --channel channel name
         *
         * -k, --keystore keystore file
         *
         * -p, --storepass keystore's password
         *
         * -a, --alias keystore's alias
         *
         * -m, --mode decode mode
         *
         * -o, --out out directory
         */

        if (!commandLine.hasOption("f") && !commandLine.hasOption("apk")) {
            System.err.println("Please specify the apk file !");
            throw new IllegalArgumentException("Please specify the apk file !");
        }
        String apkFile = getOptionValue(commandLine, "f", "apk");

        if (!commandLine.hasOption("l") && !commandLine.hasOption("list")) {
            System.err.println("Please specify the channel list(file) !");
            throw new IllegalArgumentException(
                    "Please specify the channel list(file) !");
        }
        String channelListFile = getOptionValue(commandLine, "l", "list");

        // Default meta-data name looked up in the manifest when no -c/--channel is given.
        String channelName = "UMENG_CHANNEL";
        if (commandLine.hasOption("c") || commandLine.hasOption("channel")) {
            channelName = getOptionValue(commandLine, "c", "channel");
        }

        if (!commandLine.hasOption("k") && !commandLine.hasOption("keystore")) {
            System.err.println("Please specify the key store file !");
            throw new IllegalArgumentException(
                    "Please specify the key store file !");
        }
        String keyStore = getOptionValue(commandLine, "k", "keystore");

        if(!commandLine.hasOption("p") && !commandLine.hasOption("storepass")){
            System.err.println("Please specify the keystore password !");
            throw new IllegalArgumentException(
                    "Please specify the keystore password !");
        }
        String keypass = getOptionValue(commandLine, "p", "storepass");

        if(!commandLine.hasOption("a") && !commandLine.hasOption("alias")){
            System.err.println("Please specify the keystore alias !");
            throw new IllegalArgumentException(
                    "Please specify the keystore alias !");
        }
        String alias = getOptionValue(commandLine, "a", "alias");

        // default
        String decodeMode = "BINARY";
        // The mode is used twice: ApkDecoder gets it in decode, and build uses it to pick the
        // editor, accepting only BINARY or PACKAGE in any case.
        if (commandLine.hasOption("m") || commandLine.hasOption("mode")) {
            decodeMode = getOptionValue(commandLine, "m", "mode");
        }

        // default
        String outDir = null;
        // Without -o/--out, the output directory is the APK path minus its last extension plus "-"
        // and the current millisecond time, e.g. "app.apk" at 1234 gives "app-1234". A path with
        // no '.' makes substring(0, -1) throw.
        if (!commandLine.hasOption("o") && !commandLine.hasOption("out")) {
            StringBuilder sb = new StringBuilder();
            sb.append(apkFile.substring(0, apkFile.lastIndexOf('.')));
            sb.append("-");
            sb.append(System.currentTimeMillis());
            outDir = sb.toString();
        } else {
            outDir = commandLine.getOptionValue("o");
        }

        // Relative to the working directory. It is cleared first because decoding into an existing
        // directory fails (decode reports this as "already exists").
        File temp = new File("temp");
        deleteDir(temp);

        try {
            // decode reports every failure as AndrolibException, so this single catch covers it;
            // temp is removed before rethrowing.
            decode(decodeMode, apkFile, temp);
        } catch (AndrolibException e) {
            deleteDir(temp);
            System.err.println(e.getMessage());
            throw e;
        }

        try {
            // Any failure while reading the list, editing or rebuilding also removes temp before
            // rethrowing.
            build(decodeMode, apkFile, temp, channelListFile, channelName,
                    outDir, new File(keyStore), keypass, alias);
        } catch (Exception e) {
            deleteDir(temp);
            System.err.println(e.getMessage());
            throw e;
        }
        deleteDir(temp);
        System.out.println("generate complete! ");
    }

    /**
     * Configures ApkDecoder with target directory, input file and mode, then decodes. The listed
     * apktool exceptions are turned into AndrolibException with a readable message, so callers
     * handle one type.
     */
    private static void decode(String decodeMode,
                               String apkFile, File decodedFile) throws AndrolibException {

        ApkDecoder decoder = new ApkDecoder();
        decoder.setOutDir(decodedFile);
        decoder.setApkFile(new File(apkFile));
        decoder.setMode(decodeMode);

        try {
            decoder.decode();
        } catch (OutDirExistsException ex) {
            throw new AndrolibException(
                    "Destination directory (" + decodedFile.getAbsolutePath()
                            + ") already exists. ");
        } catch (InFileNotFoundException ex) {
            throw new AndrolibException("Input file (" + apkFile
                    + ") was not found or was not readable.");
        } catch (CantFindFrameworkResException ex) {
            throw new AndrolibException(
                    "Can't find framework resources for package of id: "
                            + String.valueOf(ex.getPkgId())
                            + ". You must install proper "
                            + "framework files, see project website for more info.");
        } catch (IOException ex) {
            throw new AndrolibException(
                    "Could not modify file. Please ensure you have permission.");
        } catch (DirectoryException ex) {
            throw new AndrolibException(
                    "Could not modify internal dex files. Please ensure you have permission.");
        }
    }

    /**
     * @param decodeMode
     *            decode mode
     * @param apkFile
     *            original apk
     * @param apkFolder
     *            un-packed apk folder
     * @param channelListFile
     *            config the channel names
     * @param channelName
     *            default is UMENG_CHANNEL
     *
     */
    private static void build(String decodeMode, String apkFile,
                              File apkFolder, String channelListFile, String channelName,
                              String outDir, File keyStore, String keypass, String alias) throws Exception {
        // The result of mkdirs is not checked; an existing directory is fine.
        File fOut = new File(outDir);
        fOut.mkdirs();

        // 获取渠道信息列表
        Map<String, String> channels = new ChannelListReader()
                .read(channelListFile);
        // Editor by mode: BINARY uses ChannelEditor, PACKAGE uses ManifestReader, which edits the
        // manifest as XML. Any other mode throws before anything is built, though the output
        // directory already exists then.
        Editor editor;
        switch (decodeMode.toUpperCase()) {
            case "BINARY":
                editor = new ChannelEditor();
                break;
            case "PACKAGE":
                editor = new ManifestReader();
                break;
            default:
                throw new Exception("invalid mode !");
        }

        // prepare must come before commit; ManifestReader's commit throws if prepare did not
        // succeed.
        editor.prepare(apkFolder);

        editor.setChannelName(channelName);
        // The same decoded folder is edited in place for every entry, so each commit replaces the
        // previous channel's value before that rebuild. Example: list line "xiaomi 1001" writes
        // value 1001 and builds app-xiaomi-release.apk. Map keys are distinct, so output names do
        // not collide.
        for (Map.Entry<String, String> entry : channels.entrySet()) {
            editor.setChannelValue(entry.getValue());
            editor.commit();
            // A fresh Androlib with default ApkOptions per channel; the rebuild reads the edited
            // apkFolder and gets the keystore file, password and alias.
            final Androlib androlib = new Androlib(new ApkOptions());
            androlib.build(decodeMode, new File(apkFile), apkFolder,
                    new File(fOut, "app-" + entry.getKey() + "-release.apk"), keyStore, keypass,alias);
        }
    }

    /**
     * Looks up the short name, then the long name if that gave nothing. Returns "" rather than
     * null when neither has a value.
     */
    private static String getOptionValue(CommandLine commandLine,
                                         String shortOpt, String longOpt) {
        String str = commandLine.getOptionValue(shortOpt, "");
        if (0 == str.length()) {
            str = commandLine.getOptionValue(longOpt,
                    "");
        }
        return str;
    }
    /**
     * delete files and sub dirs
     * @param dir
     */
    private static void deleteDir(File dir){
        // Files are deleted first and subdirectories recursively, because File.delete does not
        // remove a non-empty directory. Delete results are not checked.
        if(dir.exists()){
            for(File file : dir.listFiles()){
                if(file.isFile()){
                    file.delete();
                    continue;
                }
                deleteDir(file);
            }
            dir.delete();
        }
    }
}
