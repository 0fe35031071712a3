/*
 * Polls a listing page every 30 seconds on one background thread and treats every link above the
 * last-seen title as new. Each new link goes to a shared thread pool. A worker there fetches the
 * article and prints the first run of 16 ASCII letters from its "neirong" block. For a first page
 * it also queues the article's other pager pages with paging turned off, so they queue nothing
 * more. The static httpClient and threadPool must be set before the poller starts, and last_title
 * is changed only by the polling thread.
 */
package braderel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 通过定时抓取页面，查找新的JLCODE
 *
 */
public class Main {

	/**
	 * Marker for the newest title already handled: on each poll, only the links listed above the
	 * link whose trimmed title equals this are treated as new.
	 */
	public static String last_title = "剑灵南天国实验室17日更新 开放灵剑士";
	public static HttpClient httpClient;
	public static ThreadPoolExecutor threadPool;

	/**
	 * Runs the article regex on a fixed sample: the first run of 16 letters there is
	 * "ASRJTAAAFyjRppVm", which stops before the digit 1.
	 */
	public static void testMatchCode() {
		String neirongText = "再喂ASRJTAAAFyjRppVm1个19级蓝武器(6人忽雷掉落)或者7个绿武狗粮，正好满。";
        String regex = "[a-zA-Z]{16}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(neirongText);
        if (matcher.find()) {
            String code = matcher.group();
            System.out.println(code);
        } else {
            System.out.println("<---- not found code!");
        }
	}

	public static void main(String[] args) {
		// 未给出参数时沿用默认标题
		if (args.length > 0) {
			last_title = args[0];
		}
		// main returns at once; the non-daemon poller thread keeps the JVM alive.
		lookBradeRel();
	}

	/**
	 * The pool keeps 10 core threads and adds up to 20 only once the 10000-slot queue is full;
	 * beyond that, the oldest queued task is dropped to make room.
	 */
	private static void lookBradeRel() {
		// 创建一个HttpClient
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		// A multithreaded connection manager is used because pool workers call this one client at
		// the same time.
		httpClient = new HttpClient(connectionManager);

		// 创建线程池
		threadPool = new ThreadPoolExecutor(10, 20, 3, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(10000),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		// 启动线程
		new Thread(new MakeMain()).start();
	}

	private static void makeMain() {
		while (true) {
			// The listing URL can be overridden with the braderel.home system property.
			GetMethod get = new GetMethod(System.getProperty("braderel.home", "http://bns.tgbus.com/"));
			try {
				int status = httpClient.executeMethod(get);
				if (HttpStatus.SC_OK == status) {
					Document doc = Jsoup.parse(get.getResponseBodyAsStream(),
							"utf-8", "");
					// If no element has id tbc_01, content is null; the resulting exception is
					// printed, and the loop sleeps and tries again.
					Element content = doc.getElementById("tbc_01");
					Elements links = content.getElementsByTag("a");
					List<String> list = new ArrayList<String>();
					int index = 0;
					String new_last_title = null;
					for (Element link : links) {
						String linkHref = link.attr("href");
						String linkText = link.attr("title");
						// For titles [C, B, A] with last_title A, C and B are queued and C becomes
						// the new marker; if the marker is never found, every link is queued.
						if (last_title.equals(linkText.trim())) {
							break;
						}
						list.add(linkHref);
						System.out.println(linkText);
						System.out.println(linkHref);
						// The first, topmost title, trimmed as above, becomes the marker for the next poll; it stays
						// unchanged when nothing new is found.
						if (index == 0) {
							new_last_title = linkText.trim();
						}
						index++;
					}
					if (new_last_title != null) {
						last_title = new_last_title;
					}
					if (list.size() > 0) {
						for (String one : list) {
							threadPool.execute(new MakePage(one, true));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				get.releaseConnection();
			}
			try {
				// The loop sleeps after every attempt, success or failure, and an interrupt is
				// ignored.
				Thread.sleep(30 * 1000);
			} catch (Exception e) {
			}
		}
	}

	private static void makePage(String url, boolean pageable) {
		GetMethod get = new GetMethod(url);
		try {
			System.out.println("----> make " + url);
		    int status = httpClient.executeMethod(get);
			if (HttpStatus.SC_OK == status) {
				System.out.println(url + "<---- OK");
				// 寻找所有页
				Document doc = Jsoup.parse(get.getResponseBodyAsStream(),
						"utf-8", "");
				// <div class="neirong">
				Elements neirongs = doc.getElementsByClass("neirong");
				if (neirongs.size() > 0) {
					System.out.println(url + "<---- found neirong");
					// =====处理主内容=====
					Element neirong = neirongs.get(0);
					String neirongText = neirong.text();
					// 获取code
	                String regex = "[a-zA-Z]{16}";
	                Pattern pattern = Pattern.compile(regex);
	                Matcher matcher = pattern.matcher(neirongText);
	                if (matcher.find()) {
	                    String code = matcher.group();
	                    System.out.println(code);
	                } else {
	                    System.out.println(url + "<---- not found code!");
	                }
					
					// =====处理其他页=====
					if (pageable) {
						Element pager = neirong.getElementById("pager");
						if (pager != null) {
							String path = url.substring(0, url
									.lastIndexOf("/") + 1);
							List<String> list = new ArrayList<String>();
							Elements links = pager.getElementsByTag("a");
							int size = links.size();
							int i = 0;
							for (Element link : links) {
								String linkHref = link.attr("href");
								// The first and last anchors are skipped; with 5 anchors, those at
								// indexes 1 to 3 are queued.
								if (i != 0 && i != size - 1) {
									String page = path + linkHref;
									list.add(page);
									System.out.println(page);
								}
								i++;
							}
							if (list.size() > 0) {
								for (String one : list) {
									// Sub-pages run with pageable false, so their own pagers queue
									// nothing more.
									threadPool.execute(new MakePage(one, false));
								}
							}
						}
					}
				} else {
					System.out.println(url + "<---- not found neirong");
				}
			} else {
				System.out.println(url + "<---- Fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection goes back to the shared manager even after an
			// error.
			get.releaseConnection();
		}
	}

	public static class MakeMain implements Runnable {
		@Override
		public void run() {
			Main.makeMain();
		}
	}

	/**
	 * Carries a URL and paging flag into the pool so that makePage runs on a worker thread.
	 */
	public static class MakePage implements Runnable {
		String url;
		boolean pageable;

		public MakePage(String url, boolean pageable) {
			this.url = url;
			this.pageable = pageable;
		}

		@Override
		public void run() {
			Main.makePage(url, pageable);
		}
	}
}
