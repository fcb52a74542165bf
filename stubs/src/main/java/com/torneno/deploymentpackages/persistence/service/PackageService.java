// Host stand-in: the platform's deployment package service (packages from the seed data's "packages", in memory).
package com.torneno.deploymentpackages.persistence.service;

import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.host.Settings;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Seed section "packages": {"uuid", "name", "application", "objects": [object uuids]} (as the
 * design-object store reads it) and optionally "id", "description", "projMgmtUrl",
 * "dataSourceUuid", "dbScripts": [script names], "plugins": [plug-in keys].
 */
public class PackageService {
  private final Map<Long,Package> packages = new LinkedHashMap<>();

  public PackageService(Settings settings) {
    long nextId = 1;
    long now = System.currentTimeMillis();
    for (JsonElement e : settings.seed("packages")) {
      JsonObject o = e.getAsJsonObject();
      long id = o.has("id") ? o.get("id").getAsLong() : nextId;
      nextId = Math.max(nextId, id + 1);
      Package p = new Package(id, text(o, "uuid"), text(o, "name"), text(o, "description"), text(o, "application"),
          text(o, "projMgmtUrl"), text(o, "dataSourceUuid"), strings(o.getAsJsonArray("objects")),
          strings(o.getAsJsonArray("dbScripts")), strings(o.getAsJsonArray("plugins")), now, now);
      packages.put(p.getId(), p);
    }
  }

  private static String text(JsonObject o, String field) {
    JsonElement v = o.get(field);
    return v == null || v.isJsonNull() ? null : v.getAsString();
  }

  private static List<String> strings(JsonArray a) {
    List<String> out = new ArrayList<>();
    if (a != null) {
      a.forEach(e -> out.add(e.getAsString()));
    }
    return out;
  }

  /**
   * The packages of the application whose name contains the filter text (null = all), by name, one
   * page of them (batch -1 = all); the identifiers are the package uuids.
   */
  public synchronized DataSubset<Package,String> queryPackagesByAppUuid(String nameFilter, PagingInfo pagingInfo,
      String applicationUuid) {
    List<Package> matches = new ArrayList<>();
    for (Package p : packages.values()) {
      if (p.getApplicationUuid() != null && p.getApplicationUuid().equals(applicationUuid)
          && (nameFilter == null || (p.getName() != null
              && p.getName().toLowerCase(Locale.ROOT).contains(nameFilter.toLowerCase(Locale.ROOT))))) {
        matches.add(p);
      }
    }
    matches.sort(Comparator.comparing(Package::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
    int start = Math.min(Math.max(pagingInfo.getStartIndex(), 0), matches.size());
    int batch = pagingInfo.getBatchSize();
    int end = batch < 0 ? matches.size() : Math.min(matches.size(), start + batch);
    List<Package> page = new ArrayList<>(matches.subList(start, end));
    List<String> ids = new ArrayList<>();
    page.forEach(p -> ids.add(p.getUuid()));
    int total = matches.size();
    List<SortInfo> sort = pagingInfo.getSort();
    return new DataSubset<Package,String>() {
      @Override
      public List<Package> getData() {
        return page;
      }

      @Override
      public List<String> getIdentifiers() {
        return ids;
      }

      @Override
      public int getTotalCount() {
        return total;
      }

      @Override
      public int getStartIndex() {
        return start;
      }

      @Override
      public int getBatchSize() {
        return batch;
      }

      @Override
      public List<SortInfo> getSort() {
        return sort;
      }
    };
  }

  private synchronized Map<Long,Long> counts(Set<Long> packageIds, Function<Package,Integer> count) {
    Map<Long,Long> out = new HashMap<>();
    for (Long id : packageIds) {
      Package p = packages.get(id);
      if (p != null) {
        out.put(id, (long) count.apply(p));
      }
    }
    return out;
  }

  /** Package id to its number of objects (unknown ids are left out). */
  public Map<Long,Long> getPackageObjectCountsForPackages(Set<Long> packageIds) {
    return counts(packageIds, p -> p.getObjectUuids().size());
  }

  /** Package id to its number of database scripts (unknown ids are left out). */
  public Map<Long,Long> getDbScriptCountsForPackages(Set<Long> packageIds) {
    return counts(packageIds, p -> p.getDbScripts().size());
  }

  /** Package id to its number of plug-ins (unknown ids are left out). */
  public Map<Long,Long> getPackagePluginCountsForPackages(Set<Long> packageIds) {
    return counts(packageIds, p -> p.getPluginKeys().size());
  }
}
