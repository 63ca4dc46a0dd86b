package com.ralnoro.email.client.execute;

/*synthetic*/ class DistributionListManager$1 {
}
