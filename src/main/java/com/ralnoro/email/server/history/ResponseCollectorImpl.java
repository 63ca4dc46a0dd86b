package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * Counts the tracking events one history table holds for a broadcast: totals, per-link counts, and
 * unique counts by tracked-variable key. The getters reflect the last generateStats call.
 */
public class ResponseCollectorImpl implements ResponseCollector {

	private static final long serialVersionUID = 1L;

	private BulkEmailDataProvider provider = null;

	private String table = "";

	// statistics
	// total
	private int numPreviewViews = 0;

	private int numViews = 0;

	private int numPreviewMobileViews = 0;

	private int numMobileViews = 0;

	private int numPreviewClicks = 0;

	private int numNegativeClicks = 0;

	private int numClicks = 0;

	private int numMobilePreviewClicks = 0;

	private int numMobileClicks = 0;

	private int numNegativeMobileClicks = 0;

	// the index of the 'link' variable
	private int linkIndex = -1;

	private int numUniquePreviewViews = 0;

	private int numMobileUniquePreviewViews = 0;

	private int numUniqueViews = 0;

	private int numMobileUniqueViews = 0;

	// web request stats
	private int numWebRequests = 0;

	private int numPreviewWebRequests = 0;

	private int numMobileRequests = 0;

	private int numPreviewMobileRequests = 0;

	private int numRSSRequests = 0;

	private int numRSSPreviewRequests = 0;

	// web click stats
	private int numWebClicks = 0;

	private int numPreviewWebClicks = 0;

	private int numWebOpens = 0;

	private int numPreviewWebOpens = 0;

	private int numRSSClicks = 0;

	private int numPreviewRSSClicks = 0;

	private int numRSSOpens = 0;

	private int numPreviewRSSOpens = 0;

	// unique stats - holds unique composite keys
	private Properties viewTable = new Properties();

	private Properties previewViewTable = new Properties();

	// holds key=url value=LinkCounterObjects
	private Properties linkTable = new Properties();

	// unique stat - held composite keys - mobile specific
	private Properties mobileViewTable = new Properties();

	private Properties mobilePreviewViewTable = new Properties();

	public ResponseCollectorImpl(BulkEmailDataProvider p, String table) {
		// make sure negative links are loaded
		getNegativeLinks();
		// optional extra where clause appended to the history query
		hWhereClause = ServerCore.m_server_properties.getProperty("HistoryWhereClause", null);
		provider = p;
		// A null provider is replaced here, so provider is never null elsewhere in this class.
		if (provider == null) {
            provider = new BulkEmailDataProviderImpl("", "", "", "");
        }
		this.table = table;
	}

	public String toString() {
		// Falls back to "" when the provider's URI cannot be read.
		try {
			return table + "@" + provider.getURI();
		} catch (Exception tse) {
		}
		return "";
	}

	public String getTable() {
		return table;
	}

	public BulkEmailDataProvider getDataProvider() {
		return (provider);
	}

	public boolean sameAs(ResponseCollectorImpl rtci) {
		// Boolean.getBoolean reads a JVM system property. Without FullResponseTableCheck=true, two
		// collectors are the same when their table names match ignoring case. With it, the table
		// name must match exactly, and the provider's driver and URI must match too.
		if (!Boolean.getBoolean("FullResponseTableCheck")) {
			return (table.equalsIgnoreCase(rtci.getTable()));
		} else if ((table.equals(rtci.getTable()))
				&& (provider.getDriver().equals(rtci.getDataProvider().getDriver()))
				&& (provider.getURI().equals(rtci.getDataProvider().getURI()))) {
			return (true);
		}
		return (false);
	}

	/**
	 * Removes, in place, tracked links that differ from another only by a trailing slash. An
	 * exception is swallowed and leaves the vector as trimmed so far.
	 */
	private void trimLinkVector(Vector v) {
		try {
			if (v != null) {
				for (int i = 0; i < v.size(); i++) {
					Object item = v.get(i);
					String link1 = item.toString();
					for (int j = v.size() - 1; j >= 0; j--) {
						Object other = v.get(j);
						String link2 = other.toString();
						if (link2.endsWith("/")) {
                            link2 = link2.substring(0, link2.length() - 1);
                        }
						if (link1.endsWith("/")) {
                            link1 = link1.substring(0, link1.length() - 1);
                        }
						// The identity check keeps an entry from matching itself. One trailing
						// slash is ignored, so [".../a/", ".../a"] becomes [".../a/"]. The inner
						// loop runs backwards so removing index j does not shift the entries it
						// has still to check.
						if ((item != other) && (link1.equals(link2))) {
                            v.remove(j);
                        }
					}
				}
				v.trimToSize();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the hashtables with data that we need to compute our statistics. This
	 * should be called before any of the get#### methods, so that the tables are
	 * parsed and our own objects and tables are filled <b>only once</b>.
	 */
	public void generateStats(BulkEmailBroadcast b) {
		// These broadcast types return before the reset below, so the counters keep whatever an
		// earlier call left.
		if ((b instanceof BulkEmailSMSBroadcast) || (b instanceof BulkEmailStaticBroadcast)
				|| (b instanceof AspBroadcast)) {
            return;
        }

		// Trimming runs before linkTable is seeded below from getTrackedLinks().
		trimLinkVector(b.getTrackedLinks());
		String moniker = b.getMoniker();
		// Every counter and table is reset, so another call replaces the previous results instead
		// of adding to them. sortedLinks is cleared below so it is rebuilt for this broadcast;
		// m_variables is not reset here.
		numPreviewMobileViews = 0;
		numMobileViews = 0;
		numMobilePreviewClicks = 0;
		numMobileClicks = 0;
		numUniquePreviewViews = 0;
		numMobileUniquePreviewViews = 0;
		numMobileUniqueViews = 0;
		numNegativeClicks = 0;
		numNegativeMobileClicks = 0;
		numWebRequests = 0;
		numPreviewWebRequests = 0;
		numMobileRequests = 0;
		numPreviewMobileRequests = 0;
		numRSSRequests = 0;
		numRSSPreviewRequests = 0;
		numWebClicks = 0;
		numPreviewWebClicks = 0;
		numWebOpens = 0;
		numPreviewWebOpens = 0;
		numRSSClicks = 0;
		numPreviewRSSClicks = 0;
		numRSSOpens = 0;
		numPreviewRSSOpens = 0;
		numPreviewViews = 0;
		numViews = 0;
		numPreviewClicks = 0;
		numClicks = 0;
		numUniquePreviewViews = 0;
		numUniqueViews = 0;
		linkTable.clear();
		viewTable.clear();
		previewViewTable.clear();
		mobileViewTable.clear();
		mobilePreviewViewTable.clear();

		int eventIndex = 0;

		broadcast = b;
		sortedLinks = null;

		int[] trackedVariableIndexTable = null;
		String uniqueKey = "";

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = BulkEmailUtils.getDataConnection(provider);

			// These are 1-based JDBC column indexes, or -1 when the column is absent; the
			// linkIndex > 0 tests below depend on that.
			linkIndex = getVariableIndex(conn, table, "link");
			eventIndex = getVariableIndex(conn, table, "BessEvent");

			// add links to the linkTable if we're tracking them
			Vector linkList = b.getTrackedLinks();
			if (linkList != null) {
				for (int i = 0; i < linkList.size(); i++) {
					String link = linkList.get(i).toString();
					LinkCounterObject lo = new LinkCounterObject();
					// Seeding with fresh counters makes every tracked link appear in linkTable
					// even when it has no clicks.
					linkTable.put(link, lo);
					lo.negative = isNegativeLink(link);
				}
			}
			// generate index table for tracked variables we'll use that to
			// compute an
			// address key for unique views
			Vector trackList = b.getTrackedVariables();
			if (trackList != null) {
				trackedVariableIndexTable = new int[trackList.size()];
				for (int i = 0; i < trackList.size(); i++) {
					String var = trackList.get(i).toString();
					trackedVariableIndexTable[i] = getVariableIndex(conn, table, var);
				}
			}

			try {
				// Only records whose BessEvent contains 'pub', 'view' or
				// 'click' are counted.
				String sql = "SELECT * FROM " + table
						+ " where (broadcast=?"
						+ " AND (BessEvent LIKE '%pub%' OR BessEvent LIKE '%view%' OR BessEvent LIKE '%click%'))";

				if (hWhereClause != null) {
					String wc = hWhereClause;
					// Single quotes are swapped for "&apos" before Message.format and swapped back
					// after, so the formatter never sees a quote in the clause. Message.format
					// gets the broadcast's address variable as all four arguments.
					wc = wc.replaceAll("'", "&apos");
					wc = Message.format(wc, b.getAddrVar(), b.getAddrVar(), b.getAddrVar(), b.getAddrVar());
					wc = wc.replaceAll("&apos", "'");
					sql += " AND ( " + wc + " )";
					// sem.debug is a system property; when it is true the final SQL is printed.
					if (Boolean.getBoolean("sem.debug")) {
                        System.out.println("NOTE: Tweaked SQL is " + sql);
                    }
				}

				PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				stmt = pstmt;
				// MySQL Connector/J streams rows one at a time only when the statement is
				// forward-only, read-only and has fetch size Integer.MIN_VALUE; otherwise it loads
				// the whole result into memory. The driver is recognised only by "mysql" in the
				// connection's class name.
				if (conn.getClass().toString().indexOf("mysql") != -1) {
                    stmt.setFetchSize(Integer.MIN_VALUE);
                }
				// String.valueOf turns a null moniker into the text "null" instead of binding SQL
				// NULL.
				pstmt.setString(1, String.valueOf(moniker));

				rs = pstmt.executeQuery();
			} catch (Exception eatit) {
				eatit.printStackTrace();
			}

			// rs stays null when building or running the query failed. The stack trace is printed
			// and the counters stay zero.
			if (rs != null) {
				while (rs.next()) {
					// With no tracked variables the key is null, and every view or click below
					// then counts as unique. With an empty tracked list the key is "" for every
					// row, so each unique counter stops at 1.
					uniqueKey = generateUniqueKey(rs, trackedVariableIndexTable);
					String event = rs.getString(eventIndex);
					event = event.trim();

					// Web events form one chain and all other events a second chain, and every row
					// goes through both. Each test is an exact match, so a row moves counters in
					// at most one chain.
					if (event.equalsIgnoreCase("wclick") == true) {
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								// When a tracked link is a prefix of the recorded one, mapLink
								// returns the tracked link and the count goes to its seeded entry.
								// Otherwise a new entry is created under the recorded link.
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								co.wcount++;
								linkTable.put(link, co);
							}
						} // end l>0
						// Web clicks are counted even when the table has no link column; only the
						// per-link counts need linkIndex.
						numWebClicks++;
					} else if (event.equalsIgnoreCase("wpclick") == true) {
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								co.wpcount++;
								linkTable.put(link, co);
							}
						} // end l>0
						numPreviewWebClicks++;
					} else if (event.equalsIgnoreCase("wview") == true) {
						numWebOpens++;
					} else if (event.equalsIgnoreCase("wpview") == true) {
						numPreviewWebOpens++;
					}
					if (event.equalsIgnoreCase("rclick") == true) {
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								co.rcount++;
								linkTable.put(link, co);
							}
						} // end l>0
						numRSSClicks++;
					} else if (event.equalsIgnoreCase("rpclick") == true) {
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								co.rpcount++;
								linkTable.put(link, co);
							}
						} // end l>0
						numPreviewRSSClicks++;
					} else if (event.equalsIgnoreCase("rview") == true) {
						numRSSOpens++;
					} else if (event.equalsIgnoreCase("rpview") == true) {
						numPreviewRSSOpens++;
					} else if (event.equalsIgnoreCase("wpub") == true) {
						numWebRequests++;
					} else if (event.equalsIgnoreCase("wpubp") == true) {
						numPreviewWebRequests++;
					} else if (event.equalsIgnoreCase("mpub") == true) {
						numMobileRequests++;
					} else if (event.equalsIgnoreCase("mpubp") == true) {
						numPreviewMobileRequests++;
					} else if (event.equalsIgnoreCase("rsspub") == true) {
						numRSSRequests++;
					} else if (event.equalsIgnoreCase("rsspubp") == true) {
						numRSSPreviewRequests++;
					} else if (event.equalsIgnoreCase("mview") == true) {
						numMobileViews++;
						if ((uniqueKey != null) && (mobileViewTable.containsKey(uniqueKey) == false)) {
							numMobileUniqueViews++;
							mobileViewTable.put(uniqueKey, "");
						}
						if (uniqueKey == null) {
                            numMobileUniqueViews++;
                        }
					} else if (event.equalsIgnoreCase("mpview") == true) {
						numPreviewMobileViews++;
						if ((uniqueKey != null) && (mobilePreviewViewTable.containsKey(uniqueKey) == false)) {
							numMobileUniquePreviewViews++;
							mobilePreviewViewTable.put(uniqueKey, "");
						}
						if (uniqueKey == null) {
                            numMobileUniquePreviewViews++;
                        }
					} else if (event.equalsIgnoreCase("view") == true) {
						numViews++;
						if ((uniqueKey != null) && (viewTable.containsKey(uniqueKey) == false)) {
							numUniqueViews++;
							viewTable.put(uniqueKey, "");
						}
						if (uniqueKey == null) {
                            numUniqueViews++;
                        }
					} else if (event.equalsIgnoreCase("pview") == true) {
						numPreviewViews++;
						if ((uniqueKey != null) && (previewViewTable.containsKey(uniqueKey) == false)) {
							numUniquePreviewViews++;
							previewViewTable.put(uniqueKey, "");
						}
						if (uniqueKey == null) {
                            numUniquePreviewViews++;
                        }
					} else if (event.equalsIgnoreCase("mpclick") == true) {
						// Mobile, preview and plain clicks are counted only when the table has a
						// link column, but a blank link still counts.
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);

								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								// The negative flag is set again on each click because an entry
								// created here for an untracked link was never flagged when
								// seeded.
								co.negative = isNegativeLink(link);
								co.mpreview++;
								linkTable.put(link, co);
								if ((uniqueKey != null) && (co.puniqueMobileTable.containsKey(uniqueKey) == false)) {
									co.pmunique++;
									co.puniqueMobileTable.put(uniqueKey, "");
								}
								if (uniqueKey == null) {
                                    co.pmunique++;
                                }
							}
							numMobilePreviewClicks++;
						} // end l>0
					} else if (event.equalsIgnoreCase("mclick") == true) {
						if (linkIndex > 0) {
							boolean negative = false;
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								// "mclick" is a pseudo-link entry in linkTable holding totals over
								// all mobile clicks, with its own unique-key set.
								LinkCounterObject co2 = (LinkCounterObject) linkTable.get("mclick");
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								if (co2 == null) {
                                    co2 = new LinkCounterObject();
                                }
								// increment dummy link object
								co2.mcount++;
								// increment specific link count object
								co.mcount++;
								// put the post-incremented specific object back
								linkTable.put(link, co);
								// make sure we set the negative trait
								co.negative = isNegativeLink(link);
								negative = co.negative;
								// put dummy post-incremented mobile link object
								// back
								linkTable.put("mclick", co2);
								// now increment unique values if needbe
								if ((uniqueKey != null) && (co.uniqueMobileTable.containsKey(uniqueKey) == false)) {
									co.munique++;
									co.uniqueMobileTable.put(uniqueKey, "");
								}
								if ((uniqueKey != null) && (co2.uniqueMobileTable.containsKey(uniqueKey) == false)) {
									co2.munique++;
									co2.uniqueMobileTable.put(uniqueKey, "");
								}
								if (uniqueKey == null) {
                                    co.munique++;
                                }
								if (uniqueKey == null) {
                                    co2.munique++;
                                }
							}
							// negative stays false for a blank link, so such a click counts toward
							// numMobileClicks but never toward the negative total.
							if (negative) {
                                numNegativeMobileClicks++;
                            }
							numMobileClicks++;
						} // end l>0
					} else if ((event.equalsIgnoreCase("pclick") == true) || (event.equalsIgnoreCase("tpclick"))
							|| event.equalsIgnoreCase("apclick")) {
						if (linkIndex > 0) {
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								link = mapLink(link);
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								co.negative = isNegativeLink(link);
								co.preview++;
								linkTable.put(link, co);
								if ((uniqueKey != null) && (co.puniqueTable.containsKey(uniqueKey) == false)) {
									co.punique++;
									co.puniqueTable.put(uniqueKey, "");
								}
								if (uniqueKey == null) {
                                    co.punique++;
                                }
							}
							numPreviewClicks++;
						} // end l>0
					} else if (((event.equalsIgnoreCase("click") == true) || (event.equalsIgnoreCase("aclick")))
							|| event.equalsIgnoreCase("tclick")) {
						if (linkIndex > 0) {
							boolean negative = false;
							String link = rs.getString(linkIndex);
							if (link != null) {
								link = link.trim();
							}
							if ((link != null) && (link.length() != 0)) {
								// we know its a non-null non blank link
								// do any mapping if needbe
								link = mapLink(link);
								// ok get the counter object we're
								// updating
								LinkCounterObject co = (LinkCounterObject) linkTable.get(link);
								// yes..also update the stats object
								LinkCounterObject co2 = (LinkCounterObject) linkTable.get("click");
								// for the specific link
								if (co == null) {
                                    co = new LinkCounterObject();
                                }
								// for general stat collection
								if (co2 == null) {
                                    co2 = new LinkCounterObject();
                                }
								// increment dummy link object
								co2.count++;
								// increment specific link count object
								co.count++;
								// put the post-incremented specific object back
								linkTable.put(link, co);
								// make sure we set the negative trait
								co.negative = isNegativeLink(link);
								negative = co.negative;
								// put dummy post-incremented link object back
								linkTable.put("click", co2);
								// now increment unique values if needbe
								if ((uniqueKey != null) && (co.uniqueTable.containsKey(uniqueKey) == false)) {
									co.unique++;
									co.uniqueTable.put(uniqueKey, "");
								}
								// The "click" total entry keeps its own unique-key set, so one key
								// counts once there however many links it clicks.
								if ((uniqueKey != null) && (co2.uniqueTable.containsKey(uniqueKey) == false)) {
									co2.unique++;
									co2.uniqueTable.put(uniqueKey, "");
								}
								if (uniqueKey == null) {
                                    co.unique++;
                                }
								if (uniqueKey == null) {
                                    co2.unique++;
                                }
							}
							if (negative) {
                                numNegativeClicks++;
                            }
							numClicks++;
						} // end l>0
					}
				} // end while
			}

			if (rs != null) {
                rs.close();
            }
			if (stmt != null) {
                stmt.close();
            }
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	// Total negative mobile clicks
	public int getNumNegativeMobileClicks() {
		return numNegativeMobileClicks;
	}

	// Total negative clicks
	public int getNumNegativeClicks() {
		return numNegativeClicks;
	}

	// total clicks - negative + positive
	public int getNumClicks() {
		return numClicks;
	}

	// total mobile clicks
	public int getNumMobileClicks() {
		return numMobileClicks;
	}

	// total web rss clicks
	public int getNumRSSClicks() {
		return (numRSSClicks);
	}

	// total web rss preview clicks
	public int getNumPreviewRSSClicks() {
		return (numPreviewRSSClicks);
	}

	// total web rss opens
	public int getNumRSSOpens() {
		return (numRSSOpens);
	}

	// total web rss preview opens
	public int getNumPreviewRSSOpens() {
		return (numPreviewRSSOpens);
	}

	// total mobile preview clicks
	public int getNumMobilePreviewClicks() {
		return numMobilePreviewClicks;
	}

	// total web clicks
	public int getNumWebClicks() {
		return (numWebClicks);
	}

	// total web preview clicks
	public int getNumPreviewWebClicks() {
		return (numPreviewWebClicks);
	}

	// total web opens
	public int getNumWebOpens() {
		return (numWebOpens);
	}

	// total web preview opens
	public int getNumPreviewWebOpens() {
		return (numPreviewWebOpens);
	}

	/**
	 * number of 'preview' clicks, i.e. events of type 'pclick', 'tpclick' or
	 * 'apclick'
	 */
	public int getNumPreviewClicks() {
		return (numPreviewClicks);
	}

	public int getNumPreviewViews() {
		return (numPreviewViews);
	}

	public int getNumViews() {
		return (numViews);
	}

	// total number of web requests
	public int getNumWebRequests() {
		return (numWebRequests);
	}

	// total number of preview web requests
	public int getNumPreviewWebRequests() {
		return (numPreviewWebRequests);
	}

	// total number of mobile requests
	public int getNumMobileRequests() {
		return (numMobileRequests);
	}

	// total number of preview mobile requests
	public int getNumPreviewMobileRequests() {
		return (numPreviewMobileRequests);
	}

	// total number of rss requests
	public int getNumRSSRequests() {
		return (numRSSRequests);
	}

	// total number of preview rss requests
	public int getNumPreviewRSSRequests() {
		return (numRSSPreviewRequests);
	}

	public int getNumMobileViews() {
		return numMobileViews;
	}

	public int getNumPreviewMobileViews() {
		return numPreviewMobileViews;
	}

	private Vector m_variables = null;

	/**
	 * Column names are read on the first call and cached for the life of this instance; the table
	 * is fixed at construction. Matching ignores case. Returns -1 when the column is absent or the
	 * column lookup fails.
	 */
	private int getVariableIndex(Connection c, String table, String variable) {
		try {
			if (m_variables == null) {
				m_variables = JDBCUtils.getTableColumns(c, table, true);
			}
			for (int i = 0; i < m_variables.size(); i++) {
				String v = m_variables.get(i).toString();
				if (v.equalsIgnoreCase(variable)) {
                    return i + 1;
                }
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * @return Returns a properties table of the links in the table. The keys are
	 *         the links, and the values are LinkCounterObjects holding the
	 *         counts. The keys 'click' and 'mclick' hold the totals over all
	 *         links.
	 */
	public Properties getLinkTable() {
		return linkTable;
	}

	private Vector sortedLinks = null;

	/**
	 * Insertion sort by descending length, and links of equal length keep their input order. For
	 * example ["a", "abc", "ab"] gives ["abc", "ab", "a"].
	 */
	private Vector sortLinks(Vector v) {
		sortedLinks = new Vector();

		if (v == null) {
            return sortedLinks;
        }
		for (int i = 0; i < v.size(); i++) {
			int j = 0;
			String link = v.get(i).toString();
			for (j = 0; j < sortedLinks.size(); j++) {
				String tl = sortedLinks.get(j).toString();
				if (tl.length() < link.length()) {
                    break;
                }
			}
			sortedLinks.add(j, link);
		}
		return sortedLinks;
	}

	/**
	 * Maps a recorded link to the first tracked link (longest first) that it
	 * starts with, also trying the decoded tracked link and '+'/space
	 * substitutions. Returns the link unchanged if nothing matches.
	 */
	private String mapLink(String link) throws Exception {
		// sortedLinks is built at the first mapLink call of each generateStats run, from that
		// run's broadcast, and reused for the rest of the run.
		if (sortedLinks == null) {
            sortedLinks = sortLinks(broadcast.getTrackedLinks());
        }
		if ((broadcast == null) || (sortedLinks == null)) {
            return link;
        }

		for (int i = 0; i < sortedLinks.size(); i++) {
			String tl = sortedLinks.get(i).toString();
			String t2 = URLDecoder.decode(tl, "UTF-8");
			// first test to see if its a match
			if (link.startsWith(tl)) {
                return tl;
            } else if (link.startsWith(t2)) {
                return tl;
            }

			// now test with possible plus substitutions
			try {
				// Only one direction is tried per link. If the link has any '+', each '+' becomes
				// a space; otherwise each space becomes '+'.
				if (link.indexOf("+") != -1) {
					String elink = link.replaceAll("\\+", " ");
					if (elink.startsWith(tl)) {
                        return tl;
                    } else if (elink.startsWith(t2)) {
                        return tl;
                    }
				} else if (link.indexOf(" ") != -1) {
					String elink = link.replaceAll(" ", "+");
					if (elink.startsWith(tl)) {
                        return tl;
                    } else if (elink.startsWith(t2)) {
                        return tl;
                    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return link;
	}

	/**
	 * Creates a unique key for the set of 'hot' variables.
	 */
	private String generateUniqueKey(ResultSet rs, int[] indexTable) throws Exception {
		// Tracked-variable values are trimmed, and each is followed by a comma. A missing column
		// or SQL NULL gives an empty field, so " abc " and NULL give "abc,,". The key is null only
		// when indexTable is null.
		if (indexTable == null) {
            return null;
        }
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < indexTable.length; i++) {
			if (indexTable[i] != -1) {
				if (rs.getString(indexTable[i]) != null) {
                    key.append(rs.getString(indexTable[i]).trim());
                }
			}
			key.append(",");
		}

		return key.toString();
	}

	/**
	 * Reports unique views of the message.
	 * 
	 * @return the number of unique emails opened.
	 */
	public int getUniqueEmailsOpened() {
		return numUniqueViews;
	}

	public int getUniquePreviewsOpened() {
		return numUniquePreviewViews;
	}

	/**
	 * Reports unique mobile views of the message.
	 * 
	 * @return the number of unique mobile opens.
	 */
	public int getUniqueMobileOpens() {
		return numMobileUniqueViews;
	}

	public int getUniquePreviewMobileOpens() {
		return numMobileUniquePreviewViews;
	}

	// negative links, loaded from the server properties
	Vector negativeLinks = new Vector();

	/*
	 * If the url contains any of the strings in the negativeLinks array then this
	 * is considered a negative url
	 */
	public boolean isNegativeLink(String url) {
		// This is a substring match: an entry "unsubscribe" flags any URL containing it.
		for (int i = 0; i < negativeLinks.size(); i++) {
			if (url.indexOf(negativeLinks.get(i).toString()) != -1) {
                return true;
            }
		}
		return false;
	}

	/****************************************************************
	 * Get the collection of negative links that are being tracked.
	 */
	public Vector getNegativeLinks() {
		Properties server_props = ServerCore.m_server_properties;

		// Clearing first lets repeated calls reload the list without duplicates.
		negativeLinks.clear();

		// retrieve lists of negative links from our server properties
		String base = "NegativeLink";
		// Keys are read as NegativeLink1, NegativeLink2, ... and reading stops at the first
		// missing number. With NegativeLink1 and NegativeLink3 set, only the first is loaded.
		int i = 1;
		while (true) {
			String p = base + i;
			String l = server_props.getProperty(p, null);
			if (l == null) {
                break;
            }
			negativeLinks.add(l);
			i++;
		}
		return (negativeLinks);
	}

	private String hWhereClause = null;

	private BulkEmailBroadcast broadcast = null;

}
