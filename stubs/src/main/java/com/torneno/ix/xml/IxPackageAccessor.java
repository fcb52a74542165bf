// Host stand-in: reads and writes the package zip of the import/export engine.
package com.torneno.ix.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.torneno.common.AppianVersion;
import com.torneno.ix.Type;

/**
 * The package format: {@code application/<uuid>.xml} as {@code <application><name/><uuid/><prefix/></application>},
 * {@code <type folder>/<uuid>.xml} as {@code <object><uuid/><type/><name/><version/><application/></object>} for every
 * other object, {@code patches.xml} ({@code <patches><uuid/><name/><applicationUuid/></patches>}) for a shared package,
 * and {@code META-INF/package.xml} ({@code <package><platformVersion/><environment/></package>}).
 */
public final class IxPackageAccessor {
  public static final String APPLICATION_FOLDER = "application/";
  public static final String PATCHES_ENTRY = "patches.xml";
  public static final String MANIFEST_ENTRY = "META-INF/package.xml";

  private IxPackageAccessor() {
  }

  /** True when a package exported on {@code from} may be imported on {@code to} (the same or a later major.minor). */
  public static boolean importAllowedBetween(AppianVersion from, AppianVersion to) {
    if (to.getMajor() != from.getMajor()) {
      return to.getMajor() > from.getMajor();
    }
    return to.getMinor() >= from.getMinor();
  }

  /** One object of a package. */
  public static final class PackageObject {
    private final Type<?,?,?> ixType;
    private final String uuid;
    private final String type;
    private final String name;
    private final String version;
    private final String application;
    private final String prefix;

    public PackageObject(Type<?,?,?> ixType, String uuid, String type, String name, String version, String application, String prefix) {
      this.ixType = ixType;
      this.uuid = uuid;
      this.type = type;
      this.name = name;
      this.version = version;
      this.application = application;
      this.prefix = prefix;
    }

    public Type<?,?,?> getIxType() {
      return ixType;
    }

    public String getUuid() {
      return uuid;
    }

    /** The type as the store keeps it (e.g. "Constant", "ProcessModel", "Application"). */
    public String getType() {
      return type;
    }

    public String getName() {
      return name;
    }

    public String getVersion() {
      return version;
    }

    public String getApplication() {
      return application;
    }

    public String getPrefix() {
      return prefix;
    }

    public boolean isApplication() {
      return ixType == Type.APPLICATION;
    }
  }

  /** What a package holds. */
  public static final class PackageContents {
    private final List<PackageObject> objects;
    private final Set<String> patchApplicationUuids;
    private final String platformVersion;

    PackageContents(List<PackageObject> objects, Set<String> patchApplicationUuids, String platformVersion) {
      this.objects = Collections.unmodifiableList(objects);
      this.patchApplicationUuids = Collections.unmodifiableSet(patchApplicationUuids);
      this.platformVersion = platformVersion;
    }

    public List<PackageObject> getObjects() {
      return objects;
    }

    /** Applications named by {@code patches.xml} (shared packages). */
    public Set<String> getPatchApplicationUuids() {
      return patchApplicationUuids;
    }

    public String getPlatformVersion() {
      return platformVersion;
    }
  }

  /** Reads a package zip; a file that is not a zip or holds no object fails with {@link InvalidPackageException}. */
  public static PackageContents read(File zip) throws InvalidPackageException {
    List<PackageObject> objects = new ArrayList<>();
    Set<String> patchApps = new LinkedHashSet<>();
    String platformVersion = null;
    try (ZipFile zipFile = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        if (entry.isDirectory() || !name.endsWith(".xml")) {
          continue;
        }
        Element root;
        try (InputStream in = zipFile.getInputStream(entry)) {
          root = parse(in);
        }
        if (name.equals(MANIFEST_ENTRY)) {
          platformVersion = child(root, "platformVersion");
        } else if (name.equals(PATCHES_ENTRY)) {
          for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "applicationUuid".equals(n.getNodeName())) {
              patchApps.add(n.getTextContent().trim());
            }
          }
        } else if (name.startsWith(APPLICATION_FOLDER)) {
          String uuid = child(root, "uuid");
          if (uuid == null) {
            throw new InvalidPackageException("The application entry " + name + " has no uuid");
          }
          objects.add(new PackageObject(Type.APPLICATION, uuid, Type.APPLICATION.getName(), child(root, "name"),
              child(root, "version"), uuid, child(root, "prefix")));
        } else if (name.indexOf('/') > 0) {
          String uuid = child(root, "uuid");
          Type<?,?,?> ixType = Type.get(name.substring(0, name.indexOf('/')));
          if (uuid == null || ixType == null) {
            throw new InvalidPackageException("The package entry " + name + " is not a design object");
          }
          objects.add(new PackageObject(ixType, uuid, child(root, "type"), child(root, "name"), child(root, "version"),
              child(root, "application"), null));
        }
      }
    } catch (ZipException e) {
      throw new InvalidPackageException("The document is not a zip file", e);
    } catch (InvalidPackageException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidPackageException("The package cannot be read: " + e.getMessage(), e);
    }
    if (objects.isEmpty()) {
      throw new InvalidPackageException("The package holds no objects");
    }
    return new PackageContents(objects, patchApps, platformVersion);
  }

  /** Writes a package zip holding the given objects (applications first, as they come). */
  public static void write(OutputStream out, List<PackageObject> objects, String sharedPackageUuid, String sharedPackageName,
      Set<String> patchApplicationUuids, String platformVersion, String environment) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
    putEntry(zip, MANIFEST_ENTRY, "<package>" + element("platformVersion", platformVersion) + element("environment", environment)
        + "</package>");
    if (sharedPackageUuid != null) {
      StringBuilder patches = new StringBuilder("<patches>").append(element("uuid", sharedPackageUuid))
          .append(element("name", sharedPackageName));
      for (String appUuid : patchApplicationUuids) {
        patches.append(element("applicationUuid", appUuid));
      }
      putEntry(zip, PATCHES_ENTRY, patches.append("</patches>").toString());
    }
    for (PackageObject o : objects) {
      if (o.isApplication()) {
        putEntry(zip, APPLICATION_FOLDER + o.getUuid() + ".xml", "<application>" + element("name", o.getName())
            + element("uuid", o.getUuid()) + element("prefix", o.getPrefix()) + element("version", o.getVersion()) + "</application>");
      } else {
        putEntry(zip, o.getIxType().getFolder() + "/" + o.getUuid() + ".xml", "<object>" + element("uuid", o.getUuid())
            + element("type", o.getType()) + element("name", o.getName()) + element("version", o.getVersion())
            + element("application", o.getApplication()) + "</object>");
      }
    }
    zip.finish();
    zip.flush();
  }

  /** The same as {@link #write} into a byte array. */
  public static byte[] toBytes(List<PackageObject> objects, String sharedPackageUuid, String sharedPackageName,
      Set<String> patchApplicationUuids, String platformVersion, String environment) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    write(bytes, objects, sharedPackageUuid, sharedPackageName, patchApplicationUuids, platformVersion, environment);
    return bytes.toByteArray();
  }

  private static void putEntry(ZipOutputStream zip, String name, String xml) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  private static String element(String name, String text) {
    return text == null ? "" : "<" + name + ">" + escape(text) + "</" + name + ">";
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static Element parse(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(in).getDocumentElement();
  }

  private static String child(Element root, String name) {
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getNodeName())) {
        return n.getTextContent().trim();
      }
    }
    return null;
  }
}
