/*
 * Room result that pairs an endpoint row with the quota snapshot whose endpointId matches its id,
 * or null if none.
 */
package com.valtevio.android.data.local

import androidx.room.Embedded
import androidx.room.Relation

data class EndpointWithSnapshot(
    @Embedded
    val endpoint: EndpointConfigEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "endpointId"
    )
    val snapshot: QuotaSnapshotEntity?
)
