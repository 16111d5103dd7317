// Stand-in for androidx.activity.result.contract.ActivityResultContracts (Android-only AAR):
// the one contract the app registers, starting an activity for its result.
package androidx.activity.result.contract

class ActivityResultContracts {
    /**
     * Empty here; androidx's contract has createIntent and parseResult.
     */
    class StartActivityForResult
}
