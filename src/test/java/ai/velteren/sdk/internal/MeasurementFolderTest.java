package ai.velteren.sdk.internal;

import static org.junit.Assert.assertEquals;

import ai.velteren.sdk.logging.SessionFolder;

import org.junit.Test;

public class MeasurementFolderTest {

    @Test
    public void measurementFolderLiesInTheInstanceFolder() {
        MeasurementFolder folder = new MeasurementFolder(new SessionFolder("/data/files", "subject1"), "2024-05-01_10-00-00");

        assertEquals("2024-05-01_10-00-00", folder.getMeasurementFolderName());
        assertEquals("/data/files/subject1/2024-05-01_10-00-00", folder.getFullPath());
    }

    @Test
    public void withoutInstanceIdTheSessionFolderIsTheBaseFolder() {
        SessionFolder sessionFolder = new SessionFolder("/data/files", null);

        assertEquals("/data/files", sessionFolder.getFullPath());
        assertEquals("/data/files/2024-05-01_10-00-00", new MeasurementFolder(sessionFolder, "2024-05-01_10-00-00").getFullPath());
    }
}
