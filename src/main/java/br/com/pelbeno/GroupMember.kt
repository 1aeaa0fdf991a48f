package br.com.pelbeno

/** Um membro do grupo como a API o lista; sem posição, lat, lng e updatedAt são nulos. */
data class GroupMember(
    val name: String,
    val sharing: Boolean?,
    val lat: Double?,
    val lng: Double?,
    val updatedAt: String?,
)
