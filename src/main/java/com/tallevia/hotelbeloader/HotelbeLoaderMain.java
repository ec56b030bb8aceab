/*
 * Command-line entry point that either runs one manual cache job, chosen by a packed option string
 * in args[0], or, given "auto", builds the Spring context and fetches the startQuartz bean. main
 * checks args[0] with Commons CLI and a regex per option, cuts the parameters out of the option
 * value, and hands them to doInit, doUpdate, doClear or doUpdateHotels. Each helper repeats the
 * same setup: it finds where the class was loaded from, configures log4j and builds a new Spring
 * context from conf files beside the jar or from the classpath. It then pulls one tool bean, sets
 * its fields and calls work().
 */
package com.tallevia.hotelbeloader;

import com.tallevia.hotelbeloader.tools.ClearCacheTool;
import com.tallevia.hotelbeloader.tools.InitCacheTool;
import com.tallevia.hotelbeloader.tools.UpdateCacheTool;
import com.tallevia.hotelbeloader.tools.UpdateHotelsCacheTool;
import com.tallevia.hotelbesdk.cache.job.InitCacheJob;
import com.tallevia.hotelbesdk.utils.Hotelbe_Biz_Exception;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * HOTEL-BE-LOADER组件入口点
 */
public class HotelbeLoaderMain {

    private static Logger logger = Logger.getLogger(HotelbeLoaderMain.class);

    /**
     * main reads only args[0]; with no arguments it throws ArrayIndexOutOfBoundsException, and any
     * further arguments are ignored. The whole command must sit in that one argument, e.g.
     * -i--typehotel--citiesPEK--modeY.
     */
    public static void main(String[] args) throws Exception {
        if (!"auto".equals(args[0])) {
            Options options = new Options();

            OptionBuilder.withArgName("type,cities,mode");
            // -i allows up to two values, but the command arrives as one token, so the PosixParser
            // takes everything after "-i" as a single value; cmdValue then holds the whole
            // "--type...--cities...--mode..." string.
            OptionBuilder.hasArgs(2);
            OptionBuilder.withDescription("初始化数据");
            Option initOption = OptionBuilder.create("i");

            OptionBuilder.withArgName("span");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("更新数据");
            Option updateOption = OptionBuilder.create("u");

            OptionBuilder.withArgName("span");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("清除数据");
            Option clearOption = OptionBuilder.create("c");
            
            // -s takes the hotel list packed as --hotels followed by the hotel codes.
            OptionBuilder.withArgName("hotels");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("清除数据");
            Option updateHotelsOption = OptionBuilder.create("s");

            // -h and -e are plain flags with no value; -h starts the help prompt below and -e ends
            // the JVM.
            options.addOption("h", false, "帮助");
            options.addOption("e", false, "退出");
            options.addOption(initOption);
            options.addOption(updateOption);
            options.addOption(clearOption);
            options.addOption(updateHotelsOption);

            // 注意此处命令格式应严格按照上述规定
            String input = args[0];
            // The token must start with '-' before it reaches the parser; anything else prints the
            // "not a command" message, and main returns without creating any Spring context.
            String inputRegex = "-.*";
            Pattern inputPattern = Pattern.compile(inputRegex);
            Matcher inputMatcher = inputPattern.matcher(input);
            boolean inputMatches = inputMatcher.matches();
            if (!inputMatches) {
                System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                System.out.println("或批处理文件");
                return;
            }

            // 去掉可能存在的非命令行参数的输入
            input = input.substring(input.indexOf("-"), input.length());
            // Only this single token is parsed. If it splits into several flags, such as -he, only
            // the first match in the if/else chain below runs (here -h).
            String[] parseArgs = { input };

            CommandLineParser parser = new PosixParser();
            CommandLine cmd = null;
            try {
                // Parse errors, such as an unknown option letter or a missing value after -u, are
                // caught and reported with the same message instead of being thrown.
                cmd = parser.parse(options, parseArgs);
            } catch (Exception e) {
                System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                System.out.println("或批处理文件");
                return;
            }

            // The -i value must take one of two shapes. The first is --type with one of six type
            // names, then --cities and --mode; the second is just --typecity. Cities are
            // three-letter codes joined by single separator characters, and mode is Y, N, y or n.
            if (cmd.hasOption("i")) {
                String cmdValue = cmd.getOptionValue("i");

                // 判断合法性
                String regex = "((--type(hotel|hotel_rate|city_hotel|all|city|rate)--cities([A-Z]{3}.)*[A-Za-z]{3}--mode(Y|N|y|n))|(--typecity))";
                // 定义个模式
                Pattern p = Pattern.compile(regex);
                // 将目标字符串与模式相比较
                Matcher check = p.matcher(cmdValue);
                // 若不匹配则提示并退出
                boolean checkflag = check.matches();
                if (!checkflag) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // 根据合法的options格式进行解析
                String type = "";
                String cities = "";
                String mode = "";
                try {
                    // Worked example: for "--typeall--citiesPEK.SHA--modey", "--type" ends at 6
                    // and "--cities" starts at 9, so type is "all". The +8 and +6 offsets skip the
                    // markers, giving cities "PEK.SHA" and mode "y".
                    type = cmdValue.substring(cmdValue.indexOf("--type") + 6, cmdValue.indexOf("--cities"));
                    cities = cmdValue.substring(cmdValue.indexOf("--cities") + 8, cmdValue.indexOf("--mode"));
                    mode = cmdValue.substring(cmdValue.indexOf("--mode") + 6, cmdValue.length());
                } catch (Exception e) {
                    // For the short form "--typecity", indexOf("--cities") is -1, so the first
                    // substring throws StringIndexOutOfBoundsException. The catch takes everything
                    // after "--type", which leaves type "city" and cities and mode empty.
                    type = cmdValue.substring(cmdValue.indexOf("--type") + 6, cmdValue.length());
                }
                // Exceptions from doInit propagate out of main, so the completion message prints
                // only if it returns normally.
                doInit(type, cities, mode);

                System.out.println("数据已导完！");
            } else if (cmd.hasOption("u")) {
                // -u and -c share one format, --span followed by digits only; "-u--span24" yields
                // cmdValue "--span24". The printed help describes the u span in hours and the c
                // span in days.
                String cmdValue = cmd.getOptionValue("u");

                // 判断合法性
                String regex = "--span[0-9]+";
                // 定义个模式
                Pattern p = Pattern.compile(regex);
                // 将目标字符串与模式相比较
                Matcher check = p.matcher(cmdValue);
                // 若不匹配则提示并退出
                boolean checkflag = check.matches();
                if (!checkflag) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // 根据合法的options格式进行解析
                String span = cmdValue.substring(cmdValue.indexOf("--span") + 6, cmdValue.length());
                span = span.replaceAll(" ", "");

                doUpdate(span);
                System.out.println("数据已更新！");
            } else if (cmd.hasOption("c")) {
                String cmdValue = cmd.getOptionValue("c");

                // 判断合法性
                String regex = "--span[0-9]+";
                // 定义个模式
                Pattern p = Pattern.compile(regex);
                // 将目标字符串与模式相比较
                Matcher check = p.matcher(cmdValue);
                // 若不匹配则提示并退出
                boolean checkflag = check.matches();
                if (!checkflag) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // 根据合法的options格式进行解析
                String span = cmdValue.substring(cmdValue.indexOf("--span") + 6, cmdValue.length());
                span = span.replaceAll(" ", "");

                doClear(span);
                System.out.println("数据已清除！");
            } else if (cmd.hasOption("s")) {
                // The -s value is --hotels followed by one or more codes, each SOHOTO plus four or
                // five digits, joined by single separator characters, e.g.
                // "--hotelsSOHOTO1234.SOHOTO56789".
                String cmdValue = cmd.getOptionValue("s");

                // 判断合法性
                String regex = "--hotels(SOHOTO[0-9]{4,5}.)*SOHOTO[0-9]{4,5}";
                // 定义个模式
                Pattern p = Pattern.compile(regex);
                // 将目标字符串与模式相比较
                Matcher check = p.matcher(cmdValue);
                // 若不匹配则提示并退出
                boolean checkflag = check.matches();
                if (!checkflag) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // 根据合法的options格式进行解析
                String hotels = cmdValue.substring(cmdValue.indexOf("--hotels") + 8, cmdValue.length());
                hotels = hotels.replaceAll(" ", "");

                doUpdateHotels(hotels);
                System.out.println("数据已更新！");
            } else if (cmd.hasOption("h")) {
                // A separate Options set of value-less flags is used, so the letter typed at the
                // help prompt can be parsed without the values the real options require.
                Options helpOptions = new Options();
                helpOptions.addOption("i", false, "初始化数据");
                helpOptions.addOption("u", false, "更新数据");
                helpOptions.addOption("c", false, "清除数据");
                helpOptions.addOption("s", false, "更新指定酒店数据");

                System.out.println("有关某个命令的详细信息，请键入 HELP 命令名");
                System.out.println("*************************");
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("Help", helpOptions);
                System.out.println("*************************");
                // Blocks while it reads one line from standard input, so the help flow needs a
                // console. It prints at most one detail page and then main ends.
                Scanner shelp = new Scanner(System.in);
                String helpStr = shelp.nextLine();

                // 判断合法性
                String regex = " {0,1}help {0,1}-{0,1}(i|u|c|s)";
                // 定义个模式
                Pattern p = Pattern.compile(regex);
                // 将目标字符串与模式相比较
                Matcher check = p.matcher(helpStr);
                // 若不匹配则提示并退出
                boolean checkflag = check.matches();
                // Lines such as "help i", "help -i" or " help-s" match; upper-case HELP or extra
                // trailing text prints the error message and ends main.
                if (!checkflag) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // Every accepted line ends in the option letter, so the last character recovers
                // it; "help -i" becomes "-i".
                helpStr = helpStr.substring(helpStr.length() - 1, helpStr.length());
                String[] helpParseArgs = { "-" + helpStr };
                CommandLineParser helpParser = new PosixParser();
                CommandLine help = null;
                try {
                    // Each letter the regex admits is defined in helpOptions, so this parse
                    // receives a known flag.
                    help = helpParser.parse(helpOptions, helpParseArgs);
                } catch (Exception e) {
                    System.out.println("您输入的命令不是内部命令或外部命令，也不是可运行的程序");
                    System.out.println("或批处理文件");
                    return;
                }

                // Each branch prints a fixed usage page; the i page lists the six type values, the
                // dot-separated city codes and the Y/N mode.
                if (help.hasOption("i")) {
                    System.out.println("初始化数据");
                    System.out.println("i [type] [cities] [mode]");
                    System.out.println("parameter");
                    System.out.println("type           导入数据类型");
                    System.out.println("               city :导入城市、地标和品牌数据");
                    System.out.println("               hotel:导入酒店、房型、酒店设施、交通信息、接受的信用卡信息数据");
                    System.out.println("               city_hotel:导入城市、地标和品牌数据、酒店、房型、酒店设施、交通信息、接受的信用卡信息数据");
                    System.out.println("               rate :导入价格计划、房型价格和担保政策数据");
                    System.out.println("               hotel_rate :导入酒店、房型、酒店设施、交通信息、接受的信用卡信息");
                    System.out.println("                           、价格计划、房型价格和担保政策数据");
                    System.out.println("               all  :导入城市、地标、品牌信息、酒店、房型、酒店设施、交通信息、");
                    System.out.println("                     接受的信用卡信息、价格计划、房型价格和担保政策数据");
                    System.out.println("cities         城市代码，以\".\"分隔");
                    System.out.println("mode           是否导入所传城市的酒店数据");
                    System.out.println("               Y:导入所传城市的酒店数据");
                    System.out.println("               N:导入除所传城市，其他城市的酒店数据");

                } else if (help.hasOption("u")) {
                    System.out.println("更新数据");
                    System.out.println("u [span]");
                    System.out.println("parameter");
                    System.out.println("span           以小时为单位");
                } else if (help.hasOption("c")) {
                    System.out.println("清除数据");
                    System.out.println("c [span]");
                    System.out.println("parameter");
                    System.out.println("span           以天数为单位");
                } else if (help.hasOption("s")) {
                    System.out.println("更新指定酒店数据");
                    System.out.println("s [hotels]");
                    System.out.println("parameter");
                    System.out.println("hotels          酒店代码，以\".\"分隔");
                }
            } else if (cmd.hasOption("e")) {
                // -e ends the JVM with status 1 without creating any Spring context.
                System.exit(1);
            }
        } else if ("auto".equals(args[0])) {
            // The class's own resource URL shows whether the program runs from a jar. A URL such
            // as "jar:file:/app/lib/loader.jar!/com/..." loses "jar:", is cut at "!" and then at
            // the last "/", which leaves "file:/app/lib".
            String strPath = HotelbeLoaderMain.class.getResource("/com/tallevia/hotelbeloader/HotelbeLoaderMain.class")
                    .toString();
            if (strPath.indexOf("jar:") != -1) {
                strPath = strPath.replaceFirst("jar:", "");// 去掉路径头中多余的"jar:"字样
                // 去除路径头"!"后所有的字符串
                strPath = strPath.substring(0, strPath.indexOf("!"));
                // 去除最后一个“/”字符后面相关的Jar文件名信息，获得JAR文件所在的文件路径
                strPath = strPath.substring(0, strPath.lastIndexOf("/"));
                // log4j needs a plain file path, so "file:" is removed, giving
                // "/app/lib/../conf/log4j.properties" in a conf directory beside the jar's
                // directory.
                PropertyConfigurator.configure(strPath.replaceFirst("file:", "") 
                                .concat("/../conf/log4j.properties"));

                // The Spring context keeps the "file:" URL form with a wildcard, so every
                // applicationContext*.xml file in that conf directory is loaded.
                ApplicationContext context = new ClassPathXmlApplicationContext(strPath.concat("/../conf/applicationContext*.xml"));
                // Fetching startQuartz is the only action in auto mode; main then returns without
                // closing the context.
                context.getBean("startQuartz");
            } else {
                // Outside a jar, as when running from compiled classes, log4j is read from a
                // relative Windows-style path resolved against the working directory. The context
                // files come from the classpath root.
                PropertyConfigurator.configure("src\\test\\resources\\log4j.properties");

                ApplicationContext context = new ClassPathXmlApplicationContext("classpath:applicationContext*.xml");
                context.getBean("startQuartz");
            }

        }
    }

    /**
     * Builds a fresh context for this call alone, in the same way as auto mode. The initCacheJob
     * bean must be an InitCacheTool, or the cast throws ClassCastException.
     */
    private static void doInit(String type, String cities, String mode) {
        String strPath = HotelbeLoaderMain.class.getResource("/com/tallevia/hotelbeloader/HotelbeLoaderMain.class")
                .toString();
        ApplicationContext context = null;
        if (strPath.indexOf("jar:") != -1) {
            strPath = strPath.replaceFirst("jar:", "");// 去掉路径头中多余的"jar:"字样
            // 去除路径头"!"后所有的字符串
            strPath = strPath.substring(0, strPath.indexOf("!"));
            // 去除最后一个“/”字符后面相关的Jar文件名信息，获得JAR文件所在的文件路径
            strPath = strPath.substring(0, strPath.lastIndexOf("/"));
            PropertyConfigurator.configure(strPath.replaceFirst("file:", "") 
                            .concat("/../conf/log4j.properties"));

            context = new ClassPathXmlApplicationContext(strPath.concat("/../conf/applicationContext*.xml"));
        } else {
            PropertyConfigurator.configure("src\\test\\resources\\log4j.properties");
            context = new ClassPathXmlApplicationContext("classpath:applicationContext*.xml");
        }

        InitCacheTool tool = (InitCacheTool) context.getBean("initCacheJob");

        // Dots become commas, so "PEK.SHA" is passed as "PEK,SHA"; for the --typecity form, cities
        // is empty and stays empty.
        cities = cities.replaceAll("\\.", ",");
        tool.setCities(cities);

        // The regex in main lets only these six names through, so exactly one branch sets the
        // type.
        if ("city".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_CITYLANDMARK);
        } else if ("hotel".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_HOTELINFO);
        } else if ("hotel_rate".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_HOTELINFO_PLANRATE);
        } else if ("city_hotel".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_CITYLANDMARK_HOTELINFO);
        } else if ("all".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_CITYLANDMARK_HOTELINFO_PLANRATE);
        } else if ("rate".equals(type)) {
            tool.setType(InitCacheJob.ENUM_INITTYPE.INITTYPE_PLANRATE);
        }

        // Y or y includes the given cities and N or n excludes them, as the help text describes.
        // With the empty mode of the --typecity form, setMode is never called and the tool keeps
        // whatever mode it already holds.
        if ("Y".equals(mode) || "y".equals(mode)) {
            tool.setMode(InitCacheJob.ENUM_INITMODE.INITMODE_INCLUDE);
        } else if ("N".equals(mode) || "n".equals(mode)) {
            tool.setMode(InitCacheJob.ENUM_INITMODE.INITMODE_EXCLUDE);
        } else if (StringUtils.isEmpty(mode)) {

        }

        tool.work();
    }

    /**
     * Uses the same context setup as doInit. The span string, digits only as checked in main, goes
     * to the updateCacheJob bean, which must be an UpdateCacheTool.
     */
    private static void doUpdate(String span) throws Hotelbe_Biz_Exception {
        String strPath = HotelbeLoaderMain.class.getResource("/com/tallevia/hotelbeloader/HotelbeLoaderMain.class")
                .toString();
        ApplicationContext context = null;
        if (strPath.indexOf("jar:") != -1) {
            strPath = strPath.replaceFirst("jar:", "");// 去掉路径头中多余的"jar:"字样
            // 去除路径头"!"后所有的字符串
            strPath = strPath.substring(0, strPath.indexOf("!"));
            // 去除最后一个“/”字符后面相关的Jar文件名信息，获得JAR文件所在的文件路径
            strPath = strPath.substring(0, strPath.lastIndexOf("/"));
            PropertyConfigurator.configure(strPath.replaceFirst("file:", "") 
                            .concat("/../conf/log4j.properties"));

            context = new ClassPathXmlApplicationContext(strPath.concat("/../conf/applicationContext*.xml"));
        } else {
            PropertyConfigurator.configure("src\\test\\resources\\log4j.properties");
            context = new ClassPathXmlApplicationContext("classpath:applicationContext*.xml");
        }

        UpdateCacheTool tool = (UpdateCacheTool) context.getBean("updateCacheJob");

        tool.setSpan(span);
        tool.work();
    }

    /**
     * Mirrors doUpdate but fetches clearCacheJob as a ClearCacheTool. A Hotelbe_Biz_Exception from
     * the tool passes through main, which declares throws Exception.
     */
    private static void doClear(String span) throws Hotelbe_Biz_Exception {
        String strPath = HotelbeLoaderMain.class.getResource("/com/tallevia/hotelbeloader/HotelbeLoaderMain.class")
                .toString();
        ApplicationContext context = null;
        if (strPath.indexOf("jar:") != -1) {
            strPath = strPath.replaceFirst("jar:", "");// 去掉路径头中多余的"jar:"字样
            // 去除路径头"!"后所有的字符串
            strPath = strPath.substring(0, strPath.indexOf("!"));
            // 去除最后一个“/”字符后面相关的Jar文件名信息，获得JAR文件所在的文件路径
            strPath = strPath.substring(0, strPath.lastIndexOf("/"));
            PropertyConfigurator.configure(strPath.replaceFirst("file:", "") 
                            .concat("/../conf/log4j.properties"));

            context = new ClassPathXmlApplicationContext(strPath.concat("/../conf/applicationContext*.xml"));
        } else {
            PropertyConfigurator.configure("src\\test\\resources\\log4j.properties");
            context = new ClassPathXmlApplicationContext("classpath:applicationContext*.xml");
        }

        ClearCacheTool tool = (ClearCacheTool) context.getBean("clearCacheJob");

        tool.setSpan(span);
        tool.work();

    }
    
    /**
     * Uses the same setup again; the updateHotelsCacheJob bean, cast to UpdateHotelsCacheTool,
     * receives the hotel codes.
     */
    private static void doUpdateHotels(String hotels) throws Hotelbe_Biz_Exception {
        String strPath = HotelbeLoaderMain.class.getResource("/com/tallevia/hotelbeloader/HotelbeLoaderMain.class")
                .toString();
        ApplicationContext context = null;
        if (strPath.indexOf("jar:") != -1) {
            strPath = strPath.replaceFirst("jar:", "");// 去掉路径头中多余的"jar:"字样
            // 去除路径头"!"后所有的字符串
            strPath = strPath.substring(0, strPath.indexOf("!"));
            // 去除最后一个“/”字符后面相关的Jar文件名信息，获得JAR文件所在的文件路径
            strPath = strPath.substring(0, strPath.lastIndexOf("/"));
            PropertyConfigurator.configure(strPath.replaceFirst("file:", "") 
                            .concat("/../conf/log4j.properties"));

            context = new ClassPathXmlApplicationContext(strPath.concat("/../conf/applicationContext*.xml"));
        } else {
            PropertyConfigurator.configure("src\\test\\resources\\log4j.properties");
            context = new ClassPathXmlApplicationContext("classpath:applicationContext*.xml");
        }

        UpdateHotelsCacheTool tool = (UpdateHotelsCacheTool) context.getBean("updateHotelsCacheJob");

        // Only literal dots become commas, so "SOHOTO1234.SOHOTO56789" reaches setHotels as
        // "SOHOTO1234,SOHOTO56789".
        hotels = hotels.replaceAll("\\.", ",");
        tool.setHotels(hotels);
        tool.work();
    }
    
}
