/*
 * Appends timestamped log lines to one text file per day under a base directory. Callers take the
 * shared instance from getSingleton, call init with a path and a buffer size, and then log through
 * info, warn, debug or error. Each of these reaches the synchronized log method, which drops
 * messages below the save filter, writes the line at once through saveLog and then replaces the
 * buffer. Files are written to savePath/yyyy/MM/yyyyMMdd.txt. Only info and the exception form of
 * error check the GlobalParams logging switch and catch their own failures.
 */
package com.drarano.mwgate.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger
{

	private static String newline = System.getProperties()
			.getProperty("line.separator");

	/**
	 * Only the numeric order of these levels matters, since log compares them with
	 * saveFilterLevel. LEVEL_ALL (0) lets every level through, and LEVEL_OFF (max int) blocks
	 * every standard level.
	 */
	public static final int LEVEL_OFF = 0x7fffffff;
	public static final int LEVEL_FATAL = 163835;
	public static final int LEVEL_ERROR = 131068;
	public static final int LEVEL_WARN = 98301;
	public static final int LEVEL_INFO = 65534;
	public static final int LEVEL_DEBUG = 32767;
	public static final int LEVEL_ALL = 0x00000000;
	private static Logger instance = null;

	/**
	 * Holds at most one pending line. log replaces it after each save, so a line is never written
	 * twice.
	 */
	private StringBuffer buf = new StringBuffer();

	private String savePath = "";


	/**
	 * Used only as the initial capacity of each new StringBuffer.
	 */
	private int bufferSize = 0;

	private int printFilterLevel = 0;
	/**
	 * Defaults to 0, the value of LEVEL_ALL, so every message is saved until setSaveFilter raises
	 * it.
	 */
	private int saveFilterLevel = 0;

	/**
	 * SimpleDateFormat is not thread-safe and this one is shared, so only log(), which is
	 * synchronized, uses it.
	 */
	private static SimpleDateFormat simpleFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");


	/**
	 * Lazy creation under the class lock, so two threads calling at once get the same instance.
	 */
	public static synchronized Logger getSingleton()
	{
		if (instance == null)
		{
			instance = new Logger();
		}
		return instance;
	}

	/**
	 * 
	 * 打印日志信息,只有INFO及大于INFO等级才能打印
	 * 
	 * @param message
	 *            日志消息
	 */
	public void info(String message)
	{
		try
		{
			if (GlobalParams.getInstance().getNeedLog() == StaticValue.STATIC_NEED_LOG)
			{
				Logger.getSingleton().log(message, Logger.LEVEL_INFO);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * 打印异常信息
	 * 
	 * @param e
	 *            所产生的异常
	 * @param message
	 *            日志消息
	 */
	public void error(Exception e, String message)
	{
		try
		{
			String lastMsg = "";
			if (GlobalParams.getInstance().getNeedLog() == StaticValue.STATIC_NEED_LOG)
			{
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				// The result is the message, the platform line separator, and then the full stack
				// trace.
				lastMsg = message + newline + writer.toString();
				// Exceptions are written at LEVEL_ERROR, so they pass a save filter at or below ERROR.
				Logger.getSingleton().log(lastMsg, Logger.LEVEL_ERROR);
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

	}

	/**
	 * 
	 * 打印WARN及大于WARN等级的日志信息
	 * 
	 * @param message
	 *            日志消息
	 */
	public void warn(String message)
	{
		// Unlike info, this does not check the GlobalParams logging switch.
		log(message, Logger.LEVEL_WARN);
	}

	/**
	 * 
	 * 打印ERROR及大于ERROR等级的日志信息
	 * 
	 * @param message
	 *            日志消息
	 */
	public void error(String message)
	{
		log(message, Logger.LEVEL_ERROR);
	}

	/**
	 * 
	 * 打印DEBUG及大于DEBUG等级的日志信息
	 * 
	 * @param message
	 *            日志消息
	 */
	public void debug(String message)
	{
		log(message, Logger.LEVEL_DEBUG);
	}

	/**
	 * 
	 * 打印自定义等级的日志信息，在日志信息中会自动加入时间信息
	 * 
	 * @param message
	 *            日志消息字符串
	 * @param level
	 *            日志的等级
	 */
	public synchronized void log(String message, int level)
	{
		Date nowDate = new Date();
		// Formatting runs while log holds its lock, which is why the shared simpleFormat can be
		// used here.
		String time = simpleFormat.format(nowDate);
		// 如果记录等级小于当前等级则丢失数据
		if (level >= saveFilterLevel)
		{
			// Each line reads "yyyy-MM-dd HH:mm:ss.SSS message" and ends in CRLF on every
			// platform.
			buf.append(time).append(" ");
			buf.append(message);
			buf.append("\r\n");
			// If init was never called, savePath is "", so files go under a relative yyyy/MM
			// folder in the working directory.
			saveLog();
			buf = new StringBuffer(bufferSize);
		}
	}

	/**
	 * 
	 * 初始化日志记录者
	 * 
	 * @param savePath
	 *            日志保存路径
	 * @param bufferSize
	 *            缓冲区的大小
	 */
	public synchronized void init(String savePath, int bufferSize)
	{
		this.savePath = savePath;
		this.bufferSize = bufferSize;// 日志写入功能需要设置缓存大小
		// Adds a trailing separator so that dayPath becomes a subfolder: "./Logger" becomes
		// "./Logger/". A null path throws NullPointerException here.
		if (!savePath.endsWith("/") && !savePath.endsWith("\\"))
		{
			this.savePath += "/";
		}
		// Discards any text still waiting in the buffer.
		buf = new StringBuffer(bufferSize);
	}

	public void setPrintFilter(int filterLevel)
	{
		this.printFilterLevel = filterLevel;
	}

	public void setSaveFilter(int filterLevel)
	{
		this.saveFilterLevel = filterLevel;
	}

	private Logger()
	{
	}

	/**
	 * 使用FileWriter写文件
	 * 
	 * @param fname
	 *            文件路径
	 * @param newStr
	 *            追加的内容
	 */
	public static void appendMethodB(String fname, String newStr)
	{
		// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
		try (FileWriter writer = new FileWriter(fname, true))
		{
			// Append mode; FileWriter uses the platform's default charset.
			writer.write(newStr);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void appendMethodA(String fileName, String content)
	{
		// 打开一个随机访问文件流，按读写方式
		try (RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw"))
		{
			// 文件长度，字节数
			long fileLength = randomFile.length();
			// 将写文件指针移到文件尾。
			randomFile.seek(fileLength);
			// writeBytes keeps only the low eight bits of each char.
			randomFile.writeBytes(content);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 保存日志到文件（以当前日期为文件名）
	 */
	public void saveLog()
	{
		// 以当前日期作为日志名称
		String fname = new SimpleDateFormat("yyyyMMdd")
				.format(Calendar.getInstance().getTime())
				+ ".txt";

		// Builds year and month folders such as yyyy/MM. Each call re-reads the clock, so files
		// roll over to a new name at midnight.
		String dayPath = new SimpleDateFormat("yyyy").format(Calendar
				.getInstance().getTime())
				+ "/"
				+ new SimpleDateFormat("MM")
						.format(Calendar.getInstance().getTime());

		try
		{
			File dir = new File(savePath + dayPath);
			// mkdirs does nothing if the folders already exist, and its result is not checked.
			dir.mkdirs();

			File file = new File(savePath + dayPath + "/" + fname);

			if (!file.exists())
			{
				file.createNewFile();
			}

			// If the file cannot be written, the line is lost, because log resets the buffer
			// anyway.
			if (!file.canWrite())
			{
				System.err.println("没有日志文件的写入权限，请进行系统权限设置");
				return;
			}
			appendMethodB(file.getAbsolutePath(), this.buf.toString());

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String[] args)
	{
		// A demo that writes 1000 WARN lines; the file is opened and closed once for each line.
		Logger.getSingleton().init("./Logger/", 2024);

		for (int i = 0; i < 1000; i++)
		{

			Logger.getSingleton().warn("hello" + i);
		}

	}

}
