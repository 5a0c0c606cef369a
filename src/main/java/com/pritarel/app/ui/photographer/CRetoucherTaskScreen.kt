package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.launch

/**
 * Delivery uploads go to submitFiles with the booking and note, and receipts go to submitReceipt.
 * Each has its own camera launcher, picker launcher and sheet flag.
 */
@Composable
fun CRetoucherTaskScreen(
    bookingId: Long,
    navigator: AppNavigator,
    viewModel: CRetoucherTaskViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so uploads started here are cancelled if the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    var selectExpanded by remember { mutableStateOf(false) }
    var declineExpanded by remember { mutableStateOf(false) }
    var isUploading by remember { mutableStateOf(false) }
    var deliveryNote by remember { mutableStateOf("") }
    var declineReason by remember { mutableStateOf("") }

    var deliverExpanded by remember { mutableStateOf(false) }
    var deliverCameraUri by remember { mutableStateOf<Uri?>(null) }

    // Camera result: upload only when the capture succeeded and its target Uri is still known.
    val deliveryCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = deliverCameraUri
        if (success && uri != null) {
            isUploading = true
            scope.launch {
                // deliveryNote is read when this call runs, so the note sent is whatever was typed
                // at result time.
                viewModel.submitFiles(bookingId, context, listOf(uri), deliveryNote)
                isUploading = false
            }
        }
    }

    val deliveryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        isUploading = true
        scope.launch {
            viewModel.submitFiles(bookingId, context, uris, deliveryNote)
            isUploading = false
        }
    }

    var receiptSheetExpanded by remember { mutableStateOf(false) }
    // Receipt captures keep their own pending Uri, so a receipt result never reads the delivery
    // Uri.
    var receiptPendingCameraUri by remember { mutableStateOf<Uri?>(null) }

    val receiptCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = receiptPendingCameraUri
        if (success && uri != null) {
            isUploading = true
            scope.launch {
                viewModel.submitReceipt(context, uri)
                isUploading = false
            }
        }
    }

    val receiptPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        isUploading = true
        scope.launch {
            viewModel.submitReceipt(context, uri)
            isUploading = false
        }
    }

    val onConfirmSelect = {
        selectExpanded = false
        viewModel.submitSelect(bookingId)
    }
    val onDismissSelect = { selectExpanded = false }
    val onDismissDecline = { declineExpanded = false }
    val onClearDeclineReason = { declineReason = "" }

    val onDismissDeliver = { deliverExpanded = false }
    // The capture Uri is kept in state so the camera result can find it.
    val onDeliverCamera = {
        deliverExpanded = false
        val uri = ImagePicking.createCaptureUri(context, 0L)
        deliverCameraUri = uri
        deliveryCamera.launch(uri)
    }
    val onDeliverGallery = {
        deliverExpanded = false
        deliveryPicker.launch("image/*")
    }

    val onDismissReceipt = { receiptSheetExpanded = false }
    val onReceiptCamera = {
        receiptSheetExpanded = false
        val uri = ImagePicking.createCaptureUri(context, 0L)
        receiptPendingCameraUri = uri
        receiptCamera.launch(uri)
    }
    val onReceiptGallery = {
        receiptSheetExpanded = false
        receiptPicker.launch("image/*")
    }

    val onBack = { navigator.pop() }
}
