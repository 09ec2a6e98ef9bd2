/*
 * Runs on an IntentService worker thread to build a list of recommended apps for this device. Each
 * run first pulls new app concepts from the server into RecomDB and lists the user-installed
 * packages, newest install first. It then picks a selection method from 0 to 9 and stores it in
 * preferences, so every later run reuses the same one. Method 0 picks up to ten random catalogue
 * apps. The other methods pick 5, 10 or 15 installed packages, fetch their concepts, and score
 * every catalogue app by weighted concept overlap. The result is saved to preferences, reported
 * through RecomReport, and handed to A4UDownloader.
 */
package com.rennenia.applib.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.logic.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomUpdater extends IntentService {
	
	/**
	 * Loaded on first use by getPreferences and reused for the rest of the run.
	 */
	private SharedPreferences pref;

	/**
	 * Calls the super IntentService(String) constructor with a name for the worker thread.
	 */
	public RecomUpdater() {
	    super("RecomUpdater Service");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Elapsed time is taken before saving and reporting, so it covers the database update,
		// network fetches and scoring.
		long startTime = System.currentTimeMillis();
		updateDatabase();

		List<String> packages = getInstalledPackageNames();

		Random random = new Random();
		// Only the first run draws a random method from 0 to 9; the commit below pins that value
		// for all later runs.
		int method = getPreferences().contains("method") 
				? getPreferences().getInt("method", 0) 
				: random.nextInt(10);
        getPreferences().edit().putInt("method", method).commit();

        if (method > 0) {
    		// Returns null when too few packages are installed for any method, which skips scoring
    		// and reporting entirely.
    		List<String> selectedPackages = selectPackagesByMethod(packages, method);
    		// A false result means the server refused a request, so scoring is skipped for this
    		// run.
    		if (selectedPackages != null && fetchConceptsForPackages(selectedPackages)) {
    			HashMap<String, Float> conceptMap = RecomDB.getConceptWeights(RecomUpdater.this, selectedPackages);
    			List<AppRank> ranks = RecomDB.getAppRanks(RecomUpdater.this);
    			for (AppRank rank : ranks) {
    				// Drops every concept the selected packages lack. The sum then runs only over
    				// shared concepts, for example {a:0.5, b:0.2} against {a:2.0} adds 1.0 to the
    				// score.
    				rank.concepts.keySet().retainAll(conceptMap.keySet());
    				if (rank.concepts.size() > 0) {
    					for (String key : rank.concepts.keySet()) {
    						rank.score += rank.concepts.get(key) * conceptMap.get(key);
    					}
    				}
    			}
    			// AppRankComparator orders by score from highest to lowest.
    			Collections.sort(ranks, new AppRankComparator());
    
    			long timeElapsed = System.currentTimeMillis() - startTime;
    			int totalRecomCount = 0, recomNGCount = 0;
    			float totalScore = 0, minScore = 0, maxScore = 0;
    			LinkedList<AppRank> relevantApps = new LinkedList<AppRank>();
    			for (AppRank rank : ranks) {
    				if (rank.score > 0) {
    					String pack = RecomDB.getAppPackage(RecomUpdater.this, rank.appId);
    					// Apps from the selected packages still count toward recomNGCount below,
    					// but they are never recommended or scored into min, max or average.
    					if (!selectedPackages.contains(pack)) {
    						totalScore += rank.score;
    						relevantApps.add(rank);
    						totalRecomCount++;
    						// A minScore of 0 marks "not yet set"; only positive scores reach this
    						// branch.
    						if (minScore == 0 || minScore > rank.score) {
    							minScore = rank.score;
    						}
    						if (maxScore < rank.score) {
    							maxScore = rank.score;
    						}
    					}
    					// Counts positively scored apps whose package is not in the installed list
    					// used for this run.
    					if (!packages.contains(pack)) {
    						recomNGCount++;
    					}
    				}
    			}
    			// Guards against division by zero when no app qualifies; the average is then
    			// reported as 0.
    			float avgScore = relevantApps.size() > 0 ? totalScore / relevantApps.size() : 0;
    
    			saveRecommendations(method, relevantApps);
    			new RecomReport(method, 
    					totalRecomCount, 
    					recomNGCount, 
    					timeElapsed, 
    					maxScore, 
    					avgScore, 
    					minScore, 
    					relevantApps).send();
    		}
        } else {
        	// method 0: ten random apps, or all of a smaller catalogue
        	LinkedList<AppRank> ranks = new LinkedList<AppRank>();
        	List<AppRank> allRanks = RecomDB.getAppRanks(RecomUpdater.this);
        	// Removing each pick from allRanks prevents duplicates. A catalogue of fewer than ten
        	// apps yields all of them.
        	for (int i = 0; i < 10 && !allRanks.isEmpty(); i++) {
        		ranks.add(allRanks.remove(random.nextInt(allRanks.size())));
        	}
        	
        	long timeElapsed = System.currentTimeMillis() - startTime;
        	int recomNGCount = 0;
        	for (AppRank rank : ranks) {
        		String pack = RecomDB.getAppPackage(RecomUpdater.this, rank.appId);
        		if (!packages.contains(pack)) {
        			recomNGCount++;
        		}
			}
        	// Random picks carry no score, so the report below sends zeros and no app list.
        	saveRecommendations(method, ranks);
        	new RecomReport(method, 
					0, 
					recomNGCount, 
					timeElapsed, 
					0, 
					0, 
					0, 
					null).send();
        }
        
        // saveRecommendations writes only non-empty lists, so this may be an earlier run's list,
        // or "" if none was ever saved.
        String recomList = getPreferences().getString("APPSFORYOULIST", "");
        startService(new Intent(this, A4UDownloader.class).putExtra("GENERATED_RECOM", recomList));
	}

	private void updateDatabase() {
        // Sends the last stored update id so the server returns only newer rows.
        int updateDBId = RecomDB.getLastUpdateId(this);
        JSONParser jParser = new JSONParser();
        JSONObject json = jParser.getJSONFromUrl(
        		"http://recom-server.example/recom/update_exa_db.php", 
        		new String[] {
        			"last_id"
        		}, 
        		new String[] {
        			updateDBId+""
        		});
        if (json != null) {
	        if (json.has("con")) {
		        try {
		        	// Rows are collected first and inserted at the end, so a JSONException while
		        	// reading the array leaves both tables unchanged.
		        	JSONArray array = json.getJSONArray("con");
		        	HashMap<String, ContentValues> packages = new HashMap<String, ContentValues>();
		        	ContentValues[] concepts = new ContentValues[array.length()];
		        	for (int i = 0; i < array.length(); i++) {
		        		JSONObject phrase = array.getJSONObject(i);
		        		// Several concept rows share one AppId; only the first row's AppPackage is
		        		// kept for it.
		        		if (!packages.containsKey(phrase.getString("AppId"))) {
			        		ContentValues cv = new ContentValues(2);
			        		cv.put("AppId", phrase.getString("AppId"));
			        		cv.put("AppPackage", phrase.getString("AppPackage"));
			        		packages.put(phrase.getString("AppId"), cv);
		        		}
		        		concepts[i] = new ContentValues(2);
		        		concepts[i].put("AppId", phrase.getString("AppId"));
		        		concepts[i].put("Phrase", phrase.getString("Phrase"));
		        		concepts[i].put("Relevance", Float.parseFloat(phrase.getString("Relevance")));
		        	}
		        	// The package map holds one row per distinct AppId, so this array is usually
		        	// shorter than concepts.
		        	ContentValues[] cva = new ContentValues[packages.size()];
		        	packages.values().toArray(cva);
		        	RecomDB.insertAll(this, "ExaAppPackages", cva);
		        	RecomDB.insertAll(this, "ExaAppConcepts", concepts);
		        } catch (JSONException ex) {
			        
		        }
	        }
        }
    }
	
	/**
	 * Returns true for a null or empty list, and also when every package was already downloaded.
	 */
	private boolean fetchConceptsForPackages(List<String> packages) {
        boolean result = true;
        if (packages != null) {
	        List<String> pkgsDownloaded = RecomDB.getDownloadedPackages(RecomUpdater.this);
	        List<String> pkgsLeft = new LinkedList<String>(packages); 
	        if (pkgsDownloaded.size() > 0) {
	        	pkgsLeft.removeAll(pkgsDownloaded);
	        }
	        for (String pack : pkgsLeft) {
	        	// The non-short-circuit &= still fetches every remaining package after one fails,
	        	// but the overall result stays false.
	        	result &= fetchConceptsForPackage(pack);
	        }
        }
        return result;
	}

    /**
     * Returns false only when the server answers with "no_req". A null response, a missing "con"
     * array or a parse error all return true.
     */
    private boolean fetchConceptsForPackage(String pack) {
        JSONParser jParser = new JSONParser();
        JSONObject json = jParser.getJSONFromUrl(
        		"http://recom-server.example/recom/get_concepts.php", 
        		new String[] {
        			"Package"
        		}, 
        		new String[] {
        			pack + ""
        		});
        if (json != null) {
        	if (json.has("no_req")) {
        		return false;
        	}
	        if (json.has("con")) {
		        try {
		        	JSONArray array = json.getJSONArray("con");
		        	ContentValues[] phrases = new ContentValues[array.length()];
		        	for (int i = 0; i < array.length(); i++) {
		        		JSONObject phrase = array.getJSONObject(i);
		        		phrases[i] = new ContentValues(3);
		        		phrases[i].put("AppPackage", pack);
		        		phrases[i].put("Phrase", phrase.getString("Phrase"));
		        		phrases[i].put("Relevance", Float.parseFloat(phrase.getString("Relevance")));
		        	}
		        	RecomDB.insertAll(this, "UserConcepts", phrases);
		        } catch (JSONException e) {
		        	Log.d("Exception ex", "exce: " + e.getMessage());
		        }
	        }
        }
        // Concepts are stored under the requested package name, not a name taken from the
        // response.
        return true;
    }
    
    // Moves to a method that needs fewer packages when only a few are installed
    private List<String> selectPackagesByMethod(List<String> packages, int method) {
        List<String> result = null;
        if (method > 0) {
	        // With fewer than 5 packages, method 0 makes selectByMethod return null. With 5–9,
	        // methods 1–6 shift to 7–9, which need 5 packages. With 10–14, methods 1–3 shift to
	        // 4–6, which need 10. For example, 12 packages with method 2 becomes method 5.
	        if (packages.size() < 5) {
	        	method = 0;
	        } else
	        if (packages.size() < 10) {
	        	if (method > 0) {
	        		if (method < 4) {
	        			method += 6;
	        		} else if (method < 7) {
	        			method += 3;
	        		}
	        	}
	        } else if (packages.size() < 15) {
	        	if (method < 4) {
	        		method += 3;
	        	}
	        }
        }
    	result = selectByMethod(packages, method);
		return result;
    }
    
    private List<String> selectByMethod(List<String> packages, int method) {
    	List<String> result = new LinkedList<String>();
    	LinkedList<String> availablePackages = new LinkedList<String>(packages);
    	// Cases come in threes for 15, 10 and 5 packages. The list is newest-first, so the first
    	// case of each takes the oldest end, the second a random draw without repeats, and the
    	// third the newest end.
    	switch (method) {
    	case 1:
    		// subList returns a view backed by the local copy, so the caller's list is not
    		// touched.
    		result = availablePackages.subList(availablePackages.size() - 15, availablePackages.size());
    		break;
    	case 2:
    		Random random = new Random();
    		for (int i = 0; i < 15; i++) {
    			result.add(availablePackages.remove(random.nextInt(availablePackages.size())));
    		}
    		break;
    	case 3:
    		result = availablePackages.subList(0, 15);
    		break;
    	case 4:
    		result = availablePackages.subList(availablePackages.size() - 10, availablePackages.size());
    		break;
    	case 5:
    		random = new Random();
    		for (int i = 0; i < 10; i++) {
    			result.add(availablePackages.remove(random.nextInt(availablePackages.size())));
    		}
    		break;
    	case 6:
    		result = availablePackages.subList(0, 10);
    		break;
    	case 7:
    		result = availablePackages.subList(availablePackages.size() - 5, availablePackages.size());
    		break;
    	case 8:
    		random = new Random();
    		for (int i = 0; i < 5; i++) {
    			result.add(availablePackages.remove(random.nextInt(availablePackages.size())));
    		}
    		break;
    	case 9:
    		result = availablePackages.subList(0, 5);
    		break;
    	default:
    		result = null;
    		break;
    	}
		return result;
    }
    
    /**
     * Sorts AppRank by score from highest to lowest; equal scores compare as 0.
     */
    private class AppRankComparator implements Comparator<AppRank> {
    	@Override
    	public int compare(AppRank object1, AppRank object2) {
    		return compareRanks(object1, object2);
    	}
    
    	public int compareRanks(AppRank object1, AppRank object2) {
    		return object2.score > object1.score 
    				? 1 
    				: (object2.score < object1.score 
    						? -1 
    						: 0);
    	}
    }

    private class PackageDescription {
    	public String packageName;
    	public long installTime;
    	
    	public PackageDescription(String packageName, long installTime) {
    		this.packageName = packageName;
    		this.installTime = installTime;
    	}
    }    
    
    /**
     * Sorts by firstInstallTime from newest to oldest; object2 goes first when it is newer.
     */
    private class InstallTimeComparator implements Comparator<PackageDescription> {
    	@Override
    	public int compare(PackageDescription object1, PackageDescription object2) {
    		return comparePackages(object1, object2);
    	}
    
    	public int comparePackages(PackageDescription object1, PackageDescription object2) {
    		return object2.installTime > object1.installTime 
    				? 1 
    				: (object2.installTime < object1.installTime 
    						? -1 
    						: 0);
    	}
    }

    private List<String> getInstalledPackageNames() {
        PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> applicationsList = Settings.getInstalledApplications(this, PackageManager.GET_META_DATA);
    	List<PackageDescription> applications = new LinkedList<PackageDescription>();
    	for (ApplicationInfo packageInfo : applicationsList) {
    		// Skips preinstalled system apps and updated system apps, keeping only user-installed
    		// packages.
    		if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
    				&& (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
    			try {
        			applications.add(new PackageDescription(
        					packageInfo.packageName, 
        					packageManager.getPackageInfo(packageInfo.packageName, 0).firstInstallTime));
    			} catch (PackageManager.NameNotFoundException e) {
    				// weird situation
    			}
    		}
		}
    	// newest installs first
    	Collections.sort(applications, new InstallTimeComparator());
    	List<String> result = new LinkedList<String>();
    	for (PackageDescription pd : applications) {
    		result.add(pd.packageName);
    	}
    	// With 35 packages, for example, 24 remain. The returned list is a view of result.
    	if (result.size() > 30) {
    		// leaves out the 11 oldest installs
    		return result.subList(0, result.size() - 11);
    	}
		return result;
    }
    
    private SharedPreferences getPreferences() {
    	if (pref == null) {
    		pref = Settings.getPreferences(this);
    	}
    	return pref;
    }
        
    /**
     * An empty list leaves both stored keys unchanged, so the last non-empty recommendation list
     * persists.
     */
    private void saveRecommendations(int method, List<AppRank> appsForYou) {
    	if (appsForYou.size() > 0) {
    		String appsForYouList = "";
    		for (AppRank r : appsForYou) {
    			// Each app id is appended as its toHex3 text, with no separator between entries.
    			appsForYouList += AppDescription.toHex3(r.appId);
    		}
    		getPreferences().edit().putString("APPSFORYOULIST", appsForYouList).commit();
    		getPreferences().edit().putInt("APPSFORYOUMETHOD", method).commit();
    	}
    }
}
