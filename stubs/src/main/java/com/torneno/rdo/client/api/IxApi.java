// Host stand-in: the import-support API of a remote design-object service: compares a packaged object with the stored one.
package com.torneno.rdo.client.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import com.torneno.codegen.http.client.RequestBodyWriter;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.Haul.ImportChangeStatus;
import com.torneno.ix.PackageComparison;
import com.torneno.ix.PackageComparison.Compared;
import com.torneno.ix.xml.InvalidPackageException;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.rdo.client.invoker.ApiException;
import com.torneno.rdo.client.model.RemoteIxDesignObjectImportResponse;
import com.torneno.rdo.client.model.RemoteIxDesignObjectImportResponse.StatusEnum;

public class IxApi {
  private final RemoteDesignObjectDefinition definition;

  public IxApi(RemoteDesignObjectDefinition definition) {
    this.definition = definition;
  }

  /**
   * The change status of the (first) object of the remote type in the zip written by the writer, compared with this
   * environment's objects; UNKNOWN for an object that cannot be imported. {@code inspectOnly} is the only mode served.
   */
  public RemoteIxDesignObjectImportResponse designObjectsIXObjectImportSupportV1Post(RequestBodyWriter zipWriter, Boolean inspectOnly)
      throws ApiException {
    File zip = null;
    try {
      zip = File.createTempFile("rdo-", ".zip");
      try (OutputStream out = new FileOutputStream(zip)) {
        zipWriter.writeTo(out);
      }
      List<Compared> compared = PackageComparison.compare(IxPackageAccessor.read(zip), DesignObjectStore.get());
      for (Compared c : compared) {
        if (c.getObject().getIxType() == definition.getIxType()) {
          return new RemoteIxDesignObjectImportResponse(c.getError() != null ? StatusEnum.UNKNOWN : toStatus(c.getStatus()));
        }
      }
      throw new ApiException("The zip holds no object of the type " + definition.getTypeQName());
    } catch (IOException | InvalidPackageException e) {
      throw new ApiException("The zip cannot be read: " + e.getMessage(), e);
    } finally {
      if (zip != null) {
        try {
          Files.deleteIfExists(zip.toPath());
        } catch (IOException ignored) {
          // a temporary file left behind
        }
      }
    }
  }

  private static StatusEnum toStatus(ImportChangeStatus status) {
    switch (status) {
      case NEW:
        return StatusEnum.NEW;
      case CHANGED:
        return StatusEnum.CHANGED;
      case NOT_CHANGED:
        return StatusEnum.NOT_CHANGED;
      case CONFLICT_DETECTED:
        return StatusEnum.CONFLICT_DETECTED;
      default:
        return StatusEnum.UNKNOWN;
    }
  }
}
