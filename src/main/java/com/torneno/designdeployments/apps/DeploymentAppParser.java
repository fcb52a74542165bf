/*
 * Collects the applications referenced by a stored deployment package and returns each
 * application's uuid and name. getAppsFromZip resolves the document and walks its zip entries.
 * Each entry under "application/" adds uuid-to-name pairs, and "patches.xml" adds bare uuids whose
 * name is still unknown. All of these go into one map that both parsers fill in place. Once every
 * entry is read, populateAppNamesForAppUuids looks up the missing names as admin and builds the
 * resulting set.
 */
package com.torneno.designdeployments.apps;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Reads the application names and uuids from a deployment zip.
public class DeploymentAppParser {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentAppParser.class);

    /**
     * Locates the stored package file from the id passed to getAppsFromZip.
     */
    private final DeploymentDocumentManager deploymentDocumentManager;
    /**
     * Gives access to the content service, which resolves names for uuids that only appear in
     * patches.xml.
     */
    private final LegacyServiceProvider legacyServiceProvider;

    public DeploymentAppParser(DeploymentDocumentManager deploymentDocumentManager, LegacyServiceProvider legacyServiceProvider) {
        this.deploymentDocumentManager = deploymentDocumentManager;
        this.legacyServiceProvider = legacyServiceProvider;
    }

    public Set<DeploymentApp> getAppsFromZip(Long id) throws Exception {
        // This call sits outside the try block, so a failure to resolve the document reaches the
        // caller instead of being logged.
        Document deploymentFile = deploymentDocumentManager.resolveDocument(id);
        // This map is shared by both entry parsers. A null value marks a uuid whose name must be
        // looked up later.
        Map<String, String> appUuidToAppName = new HashMap<>();
        // The field starts empty and is replaced only at the final lookup. If any entry fails to
        // parse, the catch blocks log it and this empty set is returned, even if other entries had
        // already been read.
        Set<DeploymentApp> deploymentApps = new HashSet<>();

        try(ZipFile packageZip = new ZipFile(deploymentFile.accessAsReadOnlyFile())) {
            Enumeration<? extends ZipEntry> zipEntries = packageZip.entries();

            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith("application/")) {
                    // The entry stream is closed when this block exits, so parsing has to read it
                    // completely inside the callback.
                    try (InputStream inputStream = packageZip.getInputStream(zipEntry)) {
                        SpringSecurityContextHelper.runAsAdminWithException(() -> {
                            // The lambda returns null only because the helper expects a callback
                            // that returns a value.
                            applicationFormat(inputStream, appUuidToAppName);
                            return null;
                        });
                    }
                } else if (name.equals("patches.xml")) {
                    try (InputStream inputStream = packageZip.getInputStream(zipEntry)) {
                        SpringSecurityContextHelper.runAsAdminWithException(() -> {
                            packageFormat(inputStream, appUuidToAppName);
                            return null;
                        });
                    }
                }
            }
            // Runs only after every entry has been read, so names from "application/" entries are
            // already in the map whatever order the zip lists its entries in.
            deploymentApps = SpringSecurityContextHelper.runAsAdmin(() -> populateAppNamesForAppUuids(appUuidToAppName));
        } catch(IOException e) {
            LOG.error("IO error while reading Deployment zip file", e);
        }
        catch(Exception e) {
            LOG.error("Error while reading Deployment zip file", e);
        }
        return deploymentApps;
    }

    /**
     * Reads every "application" element anywhere in the XML and records the text of its first
     * "name" and "uuid" descendants. A later element with the same uuid overwrites the earlier
     * name. If an element has no "name" or "uuid" child, item(0) is null and the resulting
     * exception ends up in getAppsFromZip's generic catch.
     */
    private void applicationFormat(InputStream zipStream, Map<String, String> appUuidToAppName)
            throws ParserConfigurationException, IOException, SAXException {
        org.w3c.dom.Document doc = XmlUtils.getXmlDocFromStream(zipStream);
        NodeList nodeList = doc.getElementsByTagName("application");

        for (int temp = 0; temp< nodeList.getLength(); temp++){
            Node nNode = nodeList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element)nNode;
                String name = eElement.getElementsByTagName("name").item(0).getTextContent();
                String uuid = eElement.getElementsByTagName("uuid").item(0).getTextContent();
                appUuidToAppName.put(uuid, name);
            }
        }
    }

    /**
     * Adds each "applicationUuid" value with a null name. putIfAbsent keeps any name already
     * recorded. For example, if an "application/" entry first stored uuid u with name "Sales", a
     * later patches.xml listing u leaves "Sales" in place. If patches.xml comes first, u maps to
     * null until the application entry overwrites it.
     */
    private void packageFormat(InputStream zipStream, Map<String, String> appUuidToAppName)
            throws ParserConfigurationException, IOException, SAXException {
        org.w3c.dom.Document doc = XmlUtils.getXmlDocFromStream(zipStream);
        NodeList applicationUuids = doc.getElementsByTagName("applicationUuid");

        for (int i = 0; i < applicationUuids.getLength(); i++) {
            String uuid = applicationUuids.item(i).getTextContent();
            appUuidToAppName.putIfAbsent(uuid, null);
        }
    }

    /**
     * Entries with a name become DeploymentApps directly. Null-named entries take the name of the
     * current version from the content service. A uuid the service rejects with
     * InvalidContentException is logged and left out of the result, while privilege and version
     * exceptions propagate.
     */
    private Set<DeploymentApp> populateAppNamesForAppUuids(Map<String, String> appUuidToAppName) throws PrivilegeException, InvalidVersionException {
        Set<DeploymentApp> deploymentApps = new HashSet<>();
        for(Map.Entry<String, String> entry: appUuidToAppName.entrySet()){
            if(entry.getValue() == null){
                try {
                    Content app = legacyServiceProvider.getContentService().getVersion(entry.getKey(), ContentConstants.VERSION_CURRENT);
                    deploymentApps.add(createDeploymentApp(entry.getKey(), app.getName()));
                } catch(InvalidContentException e) {
                    LOG.error("The application with uuid: {} doesn't exist on the environment", entry.getKey(), e);
                }
            } else {
                deploymentApps.add(createDeploymentApp(entry.getKey(), entry.getValue()));
            }
        }
        return deploymentApps;
    }

    private DeploymentApp createDeploymentApp(String appUuid, String appName) {
        return new DeploymentApp.DeploymentAppBuilder()
            .setAppName(appName)
            .setAppUuid(appUuid)
            .build();
    }
}
