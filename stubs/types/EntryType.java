// Stand-in for ion-filesystem's IONFILEFileType (minified name): only named.
package types;

public class EntryType {
}
