/* Stand-in for the sibling base module (kd.imc.bdm.*): invoice file types and their extensions. */
package kd.imc.bdm.common.constant;

public enum FileType {
    OFD("ofd"), PDF("pdf"), XML("xml");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
