/*
 * Maps project files to the URLs a locally run Atlassian product serves them at, and back, for the
 * IDE's server URL mapping service on Maven projects. preloadWebResources schedules a background
 * task. For each web-resource module in the plugin descriptor, that task asks the running server's
 * REST endpoint for resource URLs and records file-to-URL pairs in cache. toServer waits for that
 * task to finish and then reads cache. fromServer parses a download/resources URL back to a file
 * under src/main/resources, or hands out a reusable temp file for other URLs, and records the pair
 * in cache as well. Both maps are read and written only while holding this object's lock.
 */
package org.netbeans.atlassian.maven.modules.output;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.atlassian.maven.api.model.AtlassianPluginInfo;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.api.model.AtlassianProject.Product;
import org.netbeans.atlassian.maven.api.model.WebResourceValue;
import org.netbeans.modules.maven.api.PluginPropertyUtils;
import org.netbeans.modules.web.common.spi.ServerURLMappingImplementation;
import org.netbeans.spi.project.ProjectServiceProvider;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

@ProjectServiceProvider(service = {ServerURLMappingImplementation.class, ServerUrlMappingPreloader.class}, projectType = "org-netbeans-modules-maven")
public class ServerUrlMappingImpl implements ServerURLMappingImplementation, ServerUrlMappingPreloader {

    // The owning Maven project; its lookup, project directory and plugin configuration feed the
    // mapping steps below.
    private final Project p;
    private static final Logger LOG = Logger.getLogger(ServerUrlMappingImpl.class.getName());

    public ServerUrlMappingImpl(Project p) {
        this.p = p;
    }

    // The line number does not affect the result; only the file's recorded URL is returned, or
    // null if none was recorded.
    public URL toServer(int lineNumber, FileObject fo) {
        // Blocks until any scheduled preload has finished, so a call made right after
        // preloadWebResources sees its entries. The task is created finished, so this returns at
        // once if no preload was ever scheduled.
        restCall.waitFinished();
        URL url;
        synchronized (this) {
            // FileUtil.toFile gives the java.io.File form that every put into cache also uses as
            // its key.
            url = cache.get(FileUtil.toFile(fo));
        }
        return url;
    }
    // For the path /ctx/download/resources/my.plugin:web-res/js/app.js, group 2 is my.plugin,
    // group 3 is web-res/js and group 4 is app.js, because greedy groups leave only the last path
    // segment to group 4.
    private final Pattern PATTERN = Pattern.compile("(.+)/download/resources/(.+)\\:(.+)/(.+)");

    public synchronized FileObject fromServer(int lineNumber, URL url) {

        // Paths that contain a dot and do not end in .action are treated as plugin resources;
        // everything else falls to the temp-file branch.
        if (!url.getPath().endsWith(".action") && url.getPath().contains(".")) {
            String path = url.getPath();
            Matcher m = PATTERN.matcher(path);
            if (m.matches()) {
                String pluginKey = m.group(2);
                String resourceKey = m.group(3);
                String resourcePath = m.group(4);

                AtlassianProject ap = p.getLookup().lookup(AtlassianProject.class);
                if (ap != null) {
                    AtlassianPluginInfo info = ap.getAtlassianPluginInfo();

                    if (info != null) {
                        try {
                            // The descriptor key may hold Maven expressions, so it is evaluated
                            // before it is compared with the plugin key taken from the URL.
                            String pKey = (String) PluginPropertyUtils.createEvaluator(p).evaluate(info.getKey());
                            if (pKey.equals(pluginKey)) {
                                for (WebResourceValue wrv : info.getModules(WebResourceValue.class)) {
                                    if (wrv.getKey().equals(resourceKey)) {
                                        for (WebResourceValue.Resource res : wrv.getResources()) {
                                            if (res.getName().equals(resourcePath)) {
                                                String loc = res.getLocation();
                                                // Resource locations may be written with a leading
                                                // slash; it is dropped so the path stays relative to
                                                // the project directory.
                                                if (loc.startsWith("/")) {
                                                    loc = loc.substring(1);
                                                }
                                                FileObject result = p.getProjectDirectory().getFileObject("src/main/resources/" + loc);
                                                LOG.info("From Server:"+url);
                                                if (result != null) {
                                                    // Recording the pair lets toServer later return this
                                                    // exact URL for the file.
                                                    cache.put(FileUtil.toFile(result), url);
                                                }
                                                // The first resource whose name matches decides the
                                                // answer, which is null when no file exists at that
                                                // location.
                                                return result;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (ExpressionEvaluationException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }
                }
            }
            // Any mismatch along the chain of plugin key, module key and resource name, or an
            // evaluation error, ends here with no file.
            return null;
        } else {
            // .action and extension-less paths are mapped to temporary files.
            File file = actionCache.get(url);
            // Each distinct URL gets one temp file, created the first time the URL is seen and
            // reused afterwards, so repeated requests map to the same file object.
            if (file == null) {
                try {
                    file = File.createTempFile("link","action");
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
                actionCache.put(url, file);
            }
            // Records the reverse link, so that toServer called with the temp file returns this
            // URL.
            cache.put(file,url);
            return FileUtil.toFileObject(file);
            
        }
    }
    // DOTALL lets .* span lines, and the greedy leading .* makes the last buildNumber element win;
    // for example, text holding <buildNumber>3</buildNumber> gives 3.
    Pattern BN = Pattern.compile(".*<buildNumber>(.+)</buildNumber>.*", Pattern.DOTALL);

    // Reads the build number of the product instance unpacked under target, choosing the file by
    // product; products other than the three listed give null.
    private String findServerVersion(Product product) {
        if (Product.Bamboo.equals(product)) {
            return parseCfgFileForBuildNumber("target/bamboo/home/bamboo.cfg.xml");
        } else if (Product.Jira.equals(product)) {
            return parseBuildVersionsForBuildNumber("target/jira/webapp/WEB-INF/classes/build-versions.properties", product);
        } else if (Product.Confluence.equals(product)) {
            return parseCfgFileForBuildNumber("target/confluence/home/confluence.cfg.xml");
        }
        return null;
    }

    // Returns null when the file is absent, has no buildNumber element, or cannot be read.
    private String parseCfgFileForBuildNumber(String path) {
        FileObject f = p.getProjectDirectory().getFileObject(path);
        if (f != null) {
            try {
                Matcher m = BN.matcher(f.asText());
                if (!m.matches()) {
                    return null;
                }
                return m.group(1);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return null;
    }

    private String parseBuildVersionsForBuildNumber(String path, Product product) {
        FileObject f = p.getProjectDirectory().getFileObject(path);
        if (f != null) {
            String jiraversion = product.findVersion(p);
            if (jiraversion != null) {
                try {
                    // Captures the digits that sit between whitespace just before the version
                    // text; with the text "x 712 4.0" and version 4.0 the result is 712.
                    // Pattern.quote keeps the dots in the version literal.
                    Pattern pat = Pattern.compile(".*\\s+([0-9]+)\\s+" + Pattern.quote(jiraversion) + ".*", Pattern.DOTALL | Pattern.MULTILINE);
                    Matcher m = pat.matcher(f.asText());
                    if (!m.matches()) {
                        return null;
                    }
                    return m.group(1);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        return null;
    }

    // Uses the contextPath configured for the given Atlassian Maven plugin, or the context.path
    // property, and otherwise the product's Maven name.
    private String getContextPath(Product app, String pluginArtId) {
        String context = PluginPropertyUtils.getPluginProperty(p, "com.atlassian.maven.plugins", pluginArtId, "contextPath", null, "context.path");
        if (context == null) {
            context = app.mavenProductName;
        }
        return context;
    }

    private String getServerPort(Product app, String pluginArtId) {
        String port = PluginPropertyUtils.getPluginProperty(p, "com.atlassian.maven.plugins", pluginArtId, "httpPort", null, "http.port");
        if (port == null) {
            port = "" + app.defaultPort;
        }
        String localHostName;
        try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            localHostName = "localhost";
        }
        return "http://" + localHostName + ":" + port;
    }

    // Asks the server's web-resources REST endpoint which URLs serve the given resource key and
    // returns them as absolute URLs. A non-200 status, an I/O error or a JSON error leaves only
    // what was collected so far, possibly an empty array.
    private URL[] findResourcesViaRest(String resKey, String baseURL, String context) {
        List<URL> urls = new ArrayList<URL>();
        GetMethod get = null;
        try {
            // The colon between the plugin key and the module key is percent-encoded, so the key
            // a.b:web is sent as r=a.b%3Aweb.
            URL u = new URL(baseURL + "/" + context + "/rest/webResources/1.0/resources?r=" + resKey.replace(":", "%3A"));
            HttpClient httpclient = new HttpClient();
            get = new GetMethod(u.toString());
            
            StatusDisplayer.getDefault().setStatusText("Connecting to "+u);
            int response = httpclient.executeMethod(get);
            if (response == HttpStatus.SC_OK) {
                JSONParser parser = new JSONParser();
                Object jsons = parser.parse(new InputStreamReader(get.getResponseBodyAsStream(), get.getResponseCharSet()));
                // The body may be an object that wraps a resources array, or the array itself;
                // both cases reach the array check below.
                if (jsons instanceof JSONObject) {
                    jsons = ((JSONObject) jsons).get("resources");
                }
                if (jsons instanceof JSONArray) {
                    JSONArray arr = (JSONArray) jsons;
                    Iterator it = arr.iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        if (item instanceof JSONObject) {
                            JSONObject obj = (JSONObject) item;
                            String url = obj.get("url").toString();
                            // Each url value is taken as host-relative and appended to baseURL, so
                            // it has to carry the context path itself.
                            urls.add(new URL(baseURL + url));
                        }
                    }
                }
            } else {
                LOG.warning("Error retrieving resource"+response+" "+u);
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ParseException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            if (get != null) {
                // Releasing the connection in finally hands it back to HttpClient whether the
                // request succeeded or threw.
                get.releaseConnection();
            }
        }
        return urls.toArray(new URL[0]);
    }
    private static final RequestProcessor RP = new RequestProcessor(ServerUrlMappingImpl.class);
    // Created in the finished state with the preload as its body; schedule(0) starts it and
    // waitFinished in toServer joins it.
    private final RequestProcessor.Task restCall = RP.create(new Runnable() {
        public void run() {
            doPreloadWebResources();
        }
    }, true);

    // Returns at once; the REST queries run later on RP.
    public void preloadWebResources() {
        restCall.schedule(0);
    }

    void doPreloadWebResources() {
        AtlassianProject ap = p.getLookup().lookup(AtlassianProject.class);
        if (ap != null) {
            Product app = ap.getProduct();
            Sources srcs = ProjectUtils.getSources(p);
            SourceGroup[] sg = srcs.getSourceGroups("resources");
            AtlassianPluginInfo atlassianPluginInfo = ap.getAtlassianPluginInfo();
            if (atlassianPluginInfo == null) {
                return;
            }
            for (WebResourceValue wrv : atlassianPluginInfo.getModules(WebResourceValue.class)) {
                try {
                    // Forms the full resource key as pluginKey:moduleKey and evaluates any Maven
                    // expressions in it.
                    String resKey = (String) PluginPropertyUtils.createEvaluator(p).evaluate(atlassianPluginInfo.getKey() + ":" + wrv.getKey());
                    String serverPort = getServerPort(app, ap.getPluginWithExtensions(p));
                    String contextPath = getContextPath(app, ap.getPluginWithExtensions(p));
                    for (URL u : findResourcesViaRest(resKey, serverPort, contextPath)) {
                        for (WebResourceValue.Resource r : wrv.getResources()) {
                            // A served URL is tied to a resource when its path ends in a slash
                            // plus the resource name; for example, .../js/app.js matches the name
                            // app.js.
                            if (u.getPath().endsWith("/" + r.getName())) {
                                for (SourceGroup g : sg) {
                                    // The location is resolved under each resources source-group
                                    // root, so one URL may be recorded for files in several
                                    // groups.
                                    FileObject fo = g.getRootFolder().getFileObject(r.getLocation());
                                    if (fo != null) {
                                        synchronized (this) {
                                            cache.put(FileUtil.toFile(fo), u);
                                            LOG.info("To   Server:"+u);
                                        }
                                    }
                                }

                            }
                        }
                    }

                } catch (ExpressionEvaluationException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }
    // File-to-URL pairs, filled by the preload and by fromServer and read by toServer; guarded by
    // this.
    private final Map<File, URL> cache = new HashMap<File, URL>();
    // URL-to-temp-file pairs for non-resource URLs, so that each such URL keeps a single file.
    private final Map<URL, File> actionCache = new HashMap<URL, File>();
}
