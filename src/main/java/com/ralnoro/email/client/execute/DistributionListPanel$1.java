package com.ralnoro.email.client.execute;

/*synthetic*/ class DistributionListPanel$1 {
}
