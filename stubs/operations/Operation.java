// Stand-in for ion-filesystem's IONFILEUri (minified name): only named.
package operations;

public class Operation {
}
